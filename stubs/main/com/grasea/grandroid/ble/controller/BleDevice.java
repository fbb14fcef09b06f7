// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.grasea.grandroid.ble.Config;
import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.ble.GrandroidConnectionListener;
import com.grasea.grandroid.ble.annotations.OnBleDataReceive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One device's GATT link. Connecting runs connect, service discovery and the notification
 * switch-on of every notifying characteristic, then reports the device ready. Every event reaches
 * the listener and the bound receivers on the main thread.
 */
public class BleDevice extends BaseBleDevice {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashSet<Object> receivers = new LinkedHashSet<>();
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();
    private BluetoothGatt gatt;
    private boolean connecting;

    public BleDevice(BluetoothDevice device) {
        super(device);
    }

    private GrandroidConnectionListener listener() {
        return GrandroidBle.getInstance().getConnectionListener();
    }

    public boolean connect() {
        connecting = true;
        gatt = device.connectGatt(GrandroidBle.getInstance().getContext(), false, callback);
        connecting = gatt != null;
        return connecting;
    }

    public void disconnect() {
        connecting = false;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void bind(Object receiver) {
        synchronized (receivers) {
            receivers.add(receiver);
        }
    }

    /**
     * The discovered service with this UUID, or null before discovery or when the device has none.
     */
    public Service findService(String uuid) {
        BluetoothGatt link = gatt;
        BluetoothGattService service = link == null ? null : link.getService(UUID.fromString(uuid));
        return service == null ? null : new Service(link, service);
    }

    public boolean send(String serviceUuid, String characteristicUuid, byte[] data) {
        return findService(serviceUuid).getChannel(characteristicUuid).send(data);
    }

    private void enableNextNotification() {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if (descriptor == null) {
            connecting = false;
            listener().onDeviceReady(this);
            return;
        }
        gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        ArrayList<Object> bound;
        synchronized (receivers) {
            bound = new ArrayList<>(receivers);
        }
        for (Object receiver : bound) {
            for (Method method : receiver.getClass().getMethods()) {
                OnBleDataReceive on = method.getAnnotation(OnBleDataReceive.class);
                if (on != null && on.serviceUUID().equalsIgnoreCase(serviceUuid)
                        && Arrays.asList(on.characteristicUUIDs()).contains(characteristicUuid)) {
                    try {
                        method.invoke(receiver, value, characteristicUuid);
                    } catch (ReflectiveOperationException e) {
                        Config.loge(e);
                    }
                }
            }
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.post(() -> {
                    listener().onGattConnectSuccess(BleDevice.this);
                    link.discoverServices();
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(() -> {
                    connecting = false;
                    link.close();
                    if (gatt == link) {
                        gatt = null;
                    }
                    listener().onDeviceDisconnected(BleDevice.this);
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, final int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener().onFailed(status);
                    return;
                }
                listener().onGattDiscovered(BleDevice.this);
                for (BluetoothGattService service : link.getServices()) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                && c.getDescriptor(CLIENT_CONFIG) != null) {
                            pendingDescriptors.add(c.getDescriptor(CLIENT_CONFIG));
                        }
                    }
                }
                enableNextNotification();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            handler.post(BleDevice.this::enableNextNotification);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic c, final int status) {
            handler.post(() -> listener().onCharacteristicWrite(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, final BluetoothGattCharacteristic c) {
            // Copied now: the characteristic's value may change again before the main thread runs.
            final byte[] value = c.getValue().clone();
            handler.post(() -> deliver(c, value));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt link, final int rssi, int status) {
            handler.post(() -> listener().onReadRssiValue(rssi));
        }
    };

    /**
     * A discovered GATT service of this device.
     */
    public static class Service {
        private final BluetoothGatt gatt;
        private final BluetoothGattService service;

        Service(BluetoothGatt gatt, BluetoothGattService service) {
            this.gatt = gatt;
            this.service = service;
        }

        /**
         * The characteristic with this UUID, or null when the service has none.
         */
        public Channel getChannel(String uuid) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
            return c == null ? null : new Channel(gatt, c);
        }

        public ArrayList<Channel> getChannels() {
            ArrayList<Channel> channels = new ArrayList<>();
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                channels.add(new Channel(gatt, c));
            }
            return channels;
        }
    }

    /**
     * One characteristic: writes go to it, and the link's signal strength is read through it.
     */
    public static class Channel {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic characteristic;

        Channel(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.gatt = gatt;
            this.characteristic = characteristic;
        }

        public boolean send(byte[] data) {
            synchronized (characteristic) {
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            }
        }

        public boolean readRssi() {
            return gatt.readRemoteRssi();
        }
    }
}
