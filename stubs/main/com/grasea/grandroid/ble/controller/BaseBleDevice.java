// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble.controller;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device known by its name and address.
 */
public abstract class BaseBleDevice {
    protected final BluetoothDevice device;

    protected BaseBleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
