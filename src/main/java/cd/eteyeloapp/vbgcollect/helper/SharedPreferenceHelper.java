package cd.eteyeloapp.vbgcollect.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * initialize must run before any other call; until then preferences and editor are null and every
 * save, get or remove throws NullPointerException.
 */
public class SharedPreferenceHelper {
    // -- Class attributes
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static Context ctx = null;

    /**
     * Getter of Context from the app
     *
     * @return the context
     */
    public static Context getContext() {
        return ctx;
    }

    /**
     * Initialize preferences to get some initial methods
     *
     * @param context to be sent to initialize a predetermined properties list at his level
     */
    public static void initialize(Context context) {
        // Only the first call takes effect; contexts passed later are ignored.
        if(preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(editor == null)
            editor = preferences.edit();
        if(ctx == null)
            ctx = context;
    }

    /**
     * Addition of a new property to the already saved ones
     * @param key id of property in the dict group
     * @param value value of property in the dict group
     */
    public static void save(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time save returns.
        editor.commit();
    }

    /**
     * Addition of a new property to the already saved ones
     * @param key id of property in the dict group
     * @param value value of property in the dict group
     */
    public static void save(String key, Integer value) {
        // Stored as text, e.g. 42 becomes "42"; a null Integer becomes the string "null". Read it
        // back with get and parse it.
        SharedPreferenceHelper.save(key, String.valueOf(value));
    }

    /**
     * Addition of a new property to the already saved ones
     * @param key id of property in the dict group
     * @param value value of property in the dict group
     */
    public static void save(String key, Long value) {
        SharedPreferenceHelper.save(key, String.valueOf(value));
    }

    /**
     * Getter of a property from among the saved ones
     * @param key the name of the property to be found
     * @return the content of a property
     */
    public static String get(String key) {
        // Returns null for a missing key; a key stored under another type throws
        // ClassCastException.
        return preferences.getString(key, null);
    }

    /**
     * Checks if a property exists in the preference data group
     * @param key id of property in the dict group
     * @return True if exists otherwise False
     */
    public static Boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Deletion of the key in the already saved ones
     * @param key id of property in the dict group
     */
    public static void removeKey(String key) {
        // Checking first avoids a commit when the key is absent.
        if(SharedPreferenceHelper.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Deletion of some keys in the already saved ones
     * @param keys Keys to remove from the data
     */
    public static void removeKeys(String ...keys) {
        for(String key : keys) {
            // Check if the key exists
            if(SharedPreferenceHelper.contains(key)) {
                // Remove the key and save changes
                SharedPreferenceHelper.removeKey(key);
            }
        }
    }
}
