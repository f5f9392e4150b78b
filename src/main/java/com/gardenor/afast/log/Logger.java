/*
 * Thin static wrappers over android.util.Log at debug, info, warn and error levels. Each message
 * goes through String.valueOf, so a null message is logged as the text "null".
 */
package com.gardenor.afast.log;

import android.util.Log;

/**
 * Static log calls; the one-argument forms log under TAG.
 */
public class Logger {

    /**
     * The tag used by the one-argument i and e forms.
     */
    public static final String TAG = "Logger";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
