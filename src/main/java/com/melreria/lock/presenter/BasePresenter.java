package com.melreria.lock.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.grasea.grandroid.mvp.GrandroidPresenter;
import com.grasea.grandroid.mvp.model.ModelProxy;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.config.ConfigModel;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.ReceiveDataEvent;

import java.util.ArrayList;

/**
 * Base of the screens' presenters: the lifecycle calls that BaseNavBarActivity forwards, the lock
 * link, and the saved locks and key.
 */
public class BasePresenter<C> extends GrandroidPresenter<C> {
    private ConfigModel configModel;

    /**
     * Gets the intent's extras.
     */
    public void onActivityCreate(Bundle savedInstanceState) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onHomePressed() {
        disconnectDevice();
    }

    public void muteAlarm() {
        getCurrentBle().muteAlarm();
    }

    public void onReceiveDataEvent(ReceiveDataEvent receiveDataEvent) {
    }

    public BleProtocol getCurrentBle() {
        return BleProtocol.getInstance();
    }

    public ConfigModel getConfigModel() {
        if (configModel == null) {
            configModel = ModelProxy.reflect(ConfigModel.class);
        }
        return configModel;
    }

    /**
     * A new list parsed from the saved JSON on every call; empty when nothing is saved.
     */
    public ArrayList<Lock> getLockList() {
        String json = getConfigModel().getLockListJson();
        ArrayList<Lock> locks = TextUtils.isEmpty(json) ? null
                : new Gson().<ArrayList<Lock>>fromJson(json, new TypeToken<ArrayList<Lock>>() {
                }.getType());
        return locks == null ? new ArrayList<Lock>() : locks;
    }

    public Lock getLockByAddress(String address) {
        ArrayList<Lock> locks = getLockList();
        int index = indexOf(locks, address);
        return index < 0 ? null : locks.get(index);
    }

    /**
     * Replaces the saved lock with the same address, or adds the lock when none has it.
     */
    public void updateLock(Lock lock) {
        ArrayList<Lock> locks = getLockList();
        int index = indexOf(locks, lock.getAddress());
        if (index < 0) {
            locks.add(lock);
        } else {
            locks.set(index, lock);
        }
        saveLockList(locks);
    }

    public void removeLock(Lock lock) {
        ArrayList<Lock> locks = getLockList();
        int index = indexOf(locks, lock.getAddress());
        if (index >= 0) {
            locks.remove(index);
            saveLockList(locks);
        }
    }

    private int indexOf(ArrayList<Lock> locks, String address) {
        for (int i = 0; i < locks.size(); i++) {
            if (locks.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    private void saveLockList(ArrayList<Lock> locks) {
        getConfigModel().setLockListJson(new Gson().toJson(locks));
    }

    public Lock getCurrentLock() {
        return getConfigModel().getCurrentLock();
    }

    /**
     * This phone's 6-byte key, which the lock knows its user by.
     */
    public byte[] getMacAddress() {
        return Base64.decode(getConfigModel().getSavedMacAddress(), Base64.DEFAULT);
    }

    public void saveMacAddress(byte[] macAddress) {
        getConfigModel().setSavedMacAddress(Base64.encodeToString(macAddress, Base64.DEFAULT));
    }

    /**
     * Asks the lock to drop the link.
     */
    public void disconnectDevice() {
        getCurrentBle().disconnectLock();
    }
}
