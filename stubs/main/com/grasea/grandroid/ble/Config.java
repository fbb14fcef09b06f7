// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble;

import android.util.Log;

/**
 * The BLE layer's log, printed only while GrandroidBle.enableDebugLog(true) is in force.
 */
public class Config {
    static boolean debug;
    private static final String TAG = "GrandroidBle";

    public static void logd(Object message) {
        if (debug) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void logi(Object message) {
        if (debug) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void loge(Object message) {
        if (debug) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
