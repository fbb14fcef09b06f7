/*
 * Controls the device list screen: it merges stored locks with devices found by the scan service,
 * starts connections and picks the next screen once a link is up. onActivityResume turns Bluetooth
 * on, rebuilds the list and, while the app is in the foreground, binds connection and safety-mode
 * listeners on the shared BLE object; onActivityPause unbinds the connection listener. A known
 * lock address leads to the lock home screen, and an unknown one reached through a connection
 * event leads to the connect form. On first create a random six-byte value is stored as this app's
 * MAC address.
 */
package com.melreria.lock.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.melreria.lock.MelreRiaApplication;
import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.activity.ConnectFormActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.adapter.BleDeviceRecyclerAdapter;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.Lock;
import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.ble.controller.BaseBleDevice;
import com.grasea.grandroid.ble.controller.BleDevice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainPresenter extends BasePresenter<MainActivity> {

    public boolean autoConnect = true;
    BleDevice selectedDevice;

    /**
     * Decides the next screen from the connected address: a stored lock opens its home screen, an
     * unknown device opens the connect form only for a connection event, and a resume with an
     * unknown device stays here.
     */
    public void navigateAfterConnect(boolean autoConnected) {
        Lock lock = getLockByAddress(getCurrentBle().getDeviceAddress());
        if (lock != null) {
            getConfigModel().setCurrentLock(lock);
            getContract().changeToActivity(DeviceHomeActivity.class, DeviceHomeActivity.newConnectedBundle(false));
        } else if (autoConnected) {
            // Uses selectedDevice, which connectDevice sets only when it was passed a device
            // object.
            getContract().changeToActivity(ConnectFormActivity.class, ConnectFormActivity.buildArguments(selectedDevice.getName(), selectedDevice.getAddress()));
        }
    }

    public ArrayList<BaseBleDevice> getDiscoveredDevices() {
        // Returns the scan service's own static list, so clearing it here also empties the
        // service's list.
        return BlueToothDeviceScanService.bleControllers;
    }

    public void connectDevice(BleDevice device, String deviceAddress) {
        if (device != null) {
            selectedDevice = device;
        } else {
            // With no device object, one is built from the address and registered with
            // GrandroidBle before it is looked up again.
            BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            GrandroidBle.getInstance().addDevice(btDevice);
            device = GrandroidBle.with(deviceAddress);
        }
        device.connect();
        getContract().waitForConnection();
    }

    public void disconnectCurrent() {
        disconnectDevice();
    }

    public void removeDevice(BleDeviceRecyclerAdapter.ItemObject itemObject) {
        Lock lock = this.getLockByAddress(itemObject.address);
        if (lock != null)
            removeLock(lock);
        // The nickname is removed only for a stored lock; an address with no stored lock keeps its
        // nickname.
        if (lock != null && BlueToothDeviceScanService.getNickNameMap().containsKey(lock.getAddress())) {
            BlueToothDeviceScanService.getNickNameMap().remove(lock.getAddress());
        }
        refreshDeviceList();
    }

    public void disableAutoUnlockAndDisconnect() {
        // Expects a stored lock for the connected address; its auto-unlock flag is saved as off
        // before the link is dropped.
        Lock lock = getLockByAddress(getCurrentBle().getDeviceAddress());
        lock.setNeedAutoUnlock(false);
        updateLock(lock);
        disconnectDevice();
    }

    public void refreshDeviceList() {
        List<BleDeviceRecyclerAdapter.ItemObject> itemObjectList = new ArrayList<BleDeviceRecyclerAdapter.ItemObject>();
        Set<String> pairedAddress = new HashSet<>();
        // For each stored lock, a row appears only if the scan found it, but its address is always
        // recorded so the second pass cannot list it as unpaired.
        for (Lock lock : this.getLockList()) {
            for (BaseBleDevice bleDevice : this.getDiscoveredDevices()) {
                BleDevice d = (BleDevice) bleDevice;
                if (lock.getAddress().equals(d.getAddress())) {
                    itemObjectList.add(new BleDeviceRecyclerAdapter.ItemObject(d, lock.getLockName() + getContract().getString(R.string.paired), lock.getAddress()
                            , lock.isAdmin()));
                    break;
                }
            }
            pairedAddress.add(lock.getAddress());
        }
        if (this.getDiscoveredDevices() != null && !this.getDiscoveredDevices().isEmpty()) {
            for (BaseBleDevice bleDevice : this.getDiscoveredDevices()) {
                BleDevice d = (BleDevice) bleDevice;
                // Each scanned device not yet recorded gets one row, with a nickname if one
                // exists; recording its address stops duplicate scan entries. For example, locks A
                // and B stored and scan results B, C, C give rows B (paired) and C.
                if (!pairedAddress.contains(d.getAddress())) {
                    if(BlueToothDeviceScanService.getNickNameMap().containsKey(bleDevice.getAddress())) {
                        itemObjectList.add(new BleDeviceRecyclerAdapter.ItemObject(d, BlueToothDeviceScanService.getNickNameMap().get(bleDevice.getAddress()), bleDevice.getAddress(), false));
                    }else {
                        itemObjectList.add(new BleDeviceRecyclerAdapter.ItemObject(d));
                    }
                    pairedAddress.add(d.getAddress());
                }
            }
        }
        getContract().updateDeviceList(itemObjectList);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        autoConnect = true;
        getConfigModel().setConnected(false);
        getContract().initViews();
        if (getConfigModel().getSavedMacAddress() == null) {
            // Runs only when no address is saved, so the six random bytes are made once and kept
            // by saveMacAddress.
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[6];
            random.nextBytes(bytes);
            saveMacAddress(bytes);
        }
    }


    @Override
    public void onActivityPause() {
        // Unbinding here stops connection events from starting navigation while this screen is
        // paused.
        getCurrentBle().setOnConnectionChangeListener(null);
    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityResume() {

        // Resets the scan service's flags so a new scan starts from a not-connecting state.
        BlueToothDeviceScanService.isNeedSaveRssi = false;
        BlueToothDeviceScanService.isConnecting = false;
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        // Requests that Bluetooth be turned on; on devices with no adapter the method has already
        // returned.
        BluetoothAdapter.getDefaultAdapter().enable();
        refreshDeviceList();

        // Runs only while the app is in the foreground. An active link with no notification shown goes
        // straight to the lock screen; otherwise, with no notification, stored controllers are
        // cleared. Then the scan list is emptied and the listeners re-bound.
        if (((MelreRiaApplication) getContract().getApplication()).isForeground()) {
            if (!BlueToothDeviceScanService.isDisconnected && !BlueToothDeviceScanService.hasShowNotify) {
                navigateAfterConnect(false);
            } else if (!BlueToothDeviceScanService.hasShowNotify) {
                GrandroidBle.getInstance().getControllers().clear();
            }
            getDiscoveredDevices().clear();
            getCurrentBle().setOnConnectionChangeListener(new BleProtocol.OnConnectionChangeListener() {
                @Override
                public void onConnectionChange(boolean isConnecting) {
                    if (isConnecting) {
                        getContract().cancelConnectWait();
                        // A connection event counts as auto-connected, so an unknown device leads
                        // to the connect form.
                        navigateAfterConnect(true);
                    } else {
                        getContract().onDisconnect();
                    }
                }
            });
            getCurrentBle().setOnReceiveDataListener(new BleProtocol.OnReceiveDataListener() {
                @Override
                public void onReceiveData(byte[] data, String fromWhatCharacteristicUUID) {
                    if (data != null) {
                        String hexString = HexUtils.toHex(data);
                        if (hexString.startsWith("00A0")) {
                            Logger.logError("safety mode");
                            getContract().showSafetyModeDialog();
                        }
                    }
                }
            });
        }
    }
}
