package cd.eteyeloapp.vbgcollect.helper;

/**
 * Both outcomes arrive as plain strings; implementers receive no status code or exception object.
 */
public interface ServerCallback {
    void onSuccess(String token);
    void onError(String error);
}
