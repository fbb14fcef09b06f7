// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble;

import com.grasea.grandroid.ble.controller.BleDevice;

/**
 * The link's events, all on the main thread: connected, services found, ready once notifications
 * are on, writes, signal readings, disconnects and failures.
 */
public abstract class GrandroidConnectionListener {
    public void onGattConnectSuccess(BleDevice bleDevice) {
    }

    public void onGattDiscovered(BleDevice bleDevice) {
    }

    public abstract void onDeviceReady(BleDevice device);

    public abstract void onCharacteristicWrite(int status);

    public abstract void onReadRssiValue(int rssi);

    public abstract void onDeviceDisconnected(BleDevice device);

    public abstract void onFailed(int errorCode);
}
