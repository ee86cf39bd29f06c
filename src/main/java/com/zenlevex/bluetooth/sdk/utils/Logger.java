/*
 * Forwards each log call to android.util.Log at the matching level: verbose, debug, info, warn or
 * error.
 */
package com.zenlevex.bluetooth.sdk.utils;

import android.util.Log;

/**
 * The library's log calls, written to android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The boolean is logged as the text "true" or "false".
     */
    public static void debug(String tag, boolean value) {
        Log.d(tag, String.valueOf(value));
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
