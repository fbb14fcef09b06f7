// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble.scanner;

import android.bluetooth.BluetoothDevice;

import com.grasea.grandroid.ble.Config;

/**
 * Gets each device that the scanner finds, on the main thread.
 */
public abstract class AutoConnectScanResultHandler {
    /**
     * scanPeriod is the length in ms the caller gives one scan; the scanner here runs until it is
     * stopped.
     */
    public AutoConnectScanResultHandler(int scanPeriod) {
    }

    public abstract void onDeviceFind(BluetoothDevice device, int rssi, byte[] scanRecord);

    public void onDeviceFailed(int errorCode) {
        Config.loge("scan failed: " + errorCode);
    }
}
