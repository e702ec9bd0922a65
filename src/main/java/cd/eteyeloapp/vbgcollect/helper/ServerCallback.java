/*
 * Callback that receives a server reply as text, either as a result or as an error.
 */
package cd.eteyeloapp.vbgcollect.helper;

public interface ServerCallback {
    void onSuccess(String result);
    void onError(String error);
}
