// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.grasea.grandroid.ble.controller.BleDevice;
import com.grasea.grandroid.ble.scanner.DeviceScanner;

import java.util.ArrayList;

/**
 * The BLE layer: the device controllers by address, the scanner, and the one connection listener
 * that every controller reports to.
 */
public class GrandroidBle {
    private static GrandroidBle instance;
    private final ArrayList<BleDevice> controllers = new ArrayList<>();
    private final DeviceScanner deviceScanner = new DeviceScanner();
    private Context context;
    private GrandroidConnectionListener connectionListener;

    public static synchronized GrandroidBle getInstance() {
        if (instance == null) {
            instance = new GrandroidBle();
        }
        return instance;
    }

    /**
     * Starts afresh with this context and listener: earlier controllers are dropped.
     */
    public static void init(Context context, GrandroidConnectionListener listener) {
        GrandroidBle ble = getInstance();
        ble.context = context.getApplicationContext();
        ble.connectionListener = listener;
        ble.controllers.clear();
    }

    public static void enableDebugLog(boolean enabled) {
        Config.debug = enabled;
    }

    /**
     * The controller for this address, or null when no device with it was added.
     */
    public static BleDevice with(String address) {
        for (BleDevice device : new ArrayList<>(getInstance().controllers)) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    public void addDevice(BluetoothDevice device) {
        if (with(device.getAddress()) == null) {
            controllers.add(new BleDevice(device));
        }
    }

    public ArrayList<BleDevice> getControllers() {
        return controllers;
    }

    /**
     * After this, each @OnBleDataReceive method of the receiver gets the notifications of its
     * characteristics from the device at this address.
     */
    public void bind(String address, Object receiver) {
        BleDevice device = with(address);
        if (device != null) {
            device.bind(receiver);
        }
    }

    public DeviceScanner getDeviceScanner() {
        return deviceScanner;
    }

    public Context getContext() {
        return context;
    }

    public GrandroidConnectionListener getConnectionListener() {
        return connectionListener;
    }
}
