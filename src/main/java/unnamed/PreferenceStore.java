/*
 * Wraps one private SharedPreferences file, reached through getInstance, which rebuilds the shared
 * instance whenever AppHelper's app context is not the one the current instance was made with.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and cached server data, kept in one SharedPreferences file.
 */
public class PreferenceStore {

    public static final String FILE_NAME = "loop_preferences";
    private static volatile PreferenceStore instance;
    private final Context context;
    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance() {
        Context appContext = AppHelper.getAppContext();
        // Checked once without the lock and again inside it, so two threads that both see a null
        // or stale instance still build only one, and the volatile field makes the new instance
        // visible to both.
        if (instance == null || instance.context != appContext) {
            synchronized (PreferenceStore.class) {
                if (instance == null || instance.context != appContext) {
                    instance = new PreferenceStore(appContext);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply() changes the in-memory value at once, so a following getString sees it, and
        // writes to disk in the background without reporting a failure.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
