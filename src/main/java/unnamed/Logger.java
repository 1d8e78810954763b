package unnamed;

import android.util.Log;

/**
 * The app's log: log() at info level, debug() at debug level, error() at error level.
 */
public class Logger {
    public static final String TAG = "Lcha";

    public static void log(String tag, String message) {
        Log.i(tag.isEmpty() ? TAG : tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag.isEmpty() ? TAG : tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag.isEmpty() ? TAG : tag, message, throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
