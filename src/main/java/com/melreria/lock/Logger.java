/*
 * Thin wrappers over android.util.Log that write under one shared tag. While debugEnabled stays
 * false, which is its starting value, all three methods write nothing.
 */
package com.melreria.lock;

import android.util.Log;

public class Logger {
    public static boolean debugEnabled = false;
    public static String tag = "LockApp";

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }
    }

    public static void logException(Throwable tr) {
        if (debugEnabled) {
            Log.e(tag, null, tr);
        }
    }
}
