package com.melreria.lock.config;

import com.melreria.lock.model.Lock;

/**
 * The app's saved settings, read and written through ModelProxy.reflect.
 */
public interface ConfigModel {
    /**
     * The saved locks, as a JSON list of Lock.
     */
    String getLockListJson();

    void setLockListJson(String lockListJson);

    Lock getCurrentLock();

    void setCurrentLock(Lock lock);

    /**
     * This phone's 6-byte key, Base64 text; null until it is made once.
     */
    String getSavedMacAddress();

    void setSavedMacAddress(String macAddress);

    void setConnected(boolean connected);

    void setTaskRemoved(boolean taskRemoved);
}
