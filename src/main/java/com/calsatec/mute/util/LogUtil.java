/*
 * Static logging wrappers that write under one tag, and only when debug is true; with the default
 * false, every call does nothing.
 */
package com.calsatec.mute.util;

import android.util.Log;

public class LogUtil {
    public static String TAG = "log_exampledev_mute";
    public static boolean debug = false;

    public static void logDebug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void logInfo(String message) {
        if (debug) {
            Log.i(TAG, message);
        }
    }

    public static void logError(String message) {
        if (debug) {
            Log.e(TAG, message);
        }
    }
}
