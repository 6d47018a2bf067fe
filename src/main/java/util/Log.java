package util;

/**
 * The app's log: android.util.Log under the app's tag when no tag is given.
 */
public class Log {

    private static final String TAG = "GameWrapper";

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null", so the call still logs a line.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void d(Throwable throwable) {
        // The throwable must not be null. A null message from it is logged as "null", with the
        // stack trace attached.
        android.util.Log.d(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
