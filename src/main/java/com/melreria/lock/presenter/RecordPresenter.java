package com.melreria.lock.presenter;

import android.os.Bundle;

import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.activity.RecordActivity;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.model.Device;
import com.melreria.lock.model.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Presenter for the unlock records. The lock's records load one index at a time from 1, oldest
 * first, until the lock has no more or BleProtocol stops at 50.
 */
public class RecordPresenter extends BasePresenter<RecordActivity> {
    private ArrayList<Device> users;
    private int currentLogIndex;
    private BleProtocol.OnReceiveDataListener dataListener = new BleProtocol.OnReceiveDataListener() {
        @Override
        public void onReceiveData(byte[] data, String fromWhatCharacteristicUUID) {
            if (data != null) {
                String hexString = HexUtils.toHex(data);
                Logger.logError("received: " + hexString + ", currentLogIndex = " + currentLogIndex);
                // A record is 11, slot, month, day, hour, minute; "1193" says there are no more.
                if (hexString.startsWith("11") && data.length == 6) {
                    getContract().updateList(new Log(userName(data[1]),
                            String.format(Locale.US, "%02d/%02d", data[2], data[3]),
                            String.format(Locale.US, "%02d", data[4]), String.format(Locale.US, "%02d", data[5])));
                    getCurrentBle().loadUnlockLog(++currentLogIndex);
                }
            }
        }
    };

    /**
     * The name of the listed user in that slot, or the slot number when none is listed.
     */
    private String userName(int slot) {
        for (Device device : users) {
            if (device.getSlot() == slot) {
                return device.getName();
            }
        }
        return String.valueOf(slot);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreate(Bundle savedInstanceState) {
        users = (ArrayList<Device>) savedInstanceState.getSerializable(RecordActivity.EXTRA_LIST);
        getContract().initViews(getCurrentLock());
        getCurrentBle().setOnReceiveDataListener(dataListener);
        currentLogIndex = 1;
        getCurrentBle().loadUnlockLog(currentLogIndex);
    }

    @Override
    public void onActivityResume() {
        getCurrentBle().setOnReceiveDataListener(dataListener);
    }
}
