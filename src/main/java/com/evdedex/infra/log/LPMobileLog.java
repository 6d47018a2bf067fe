/*
 * Static wrappers over android.util.Log for the debug, info, warning and error levels.
 */
package com.evdedex.infra.log;

import android.util.Log;

/**
 * The SDK's logger: writes to the Android log under the caller's tag.
 */
public class LPMobileLog {

    /**
     * String.valueOf turns a null message into "null", so Log never receives null.
     */
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Plain concatenation, so a null prefix or message also prints as "null".
     */
    public static void d(String tag, String prefix, String message) {
        Log.d(tag, prefix + message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Logs the throwable's text as the message, followed by its stack trace.
     */
    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
