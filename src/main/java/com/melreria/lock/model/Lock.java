package com.melreria.lock.model;

/**
 * A lock this phone is registered with, as kept in the saved lock list.
 */
public class Lock {
    private String address;
    private String lockName;
    private String nickName;
    private int lockType;
    private boolean needAutoUnlock;
    private int unLockStrength;
    private boolean admin;

    public Lock(String address, String lockName, String nickName, int lockType, int unLockStrength, boolean admin) {
        this.address = address;
        this.lockName = lockName;
        this.nickName = nickName;
        this.lockType = lockType;
        this.unLockStrength = unLockStrength;
        this.admin = admin;
    }

    public String getAddress() {
        return address;
    }

    public String getLockName() {
        return lockName;
    }

    public String getNickName() {
        return nickName;
    }

    public int getLockType() {
        return lockType;
    }

    public boolean isNeedAutoUnlock() {
        return needAutoUnlock;
    }

    public void setNeedAutoUnlock(boolean needAutoUnlock) {
        this.needAutoUnlock = needAutoUnlock;
    }

    /**
     * The signal, in dBm, that a scan must beat for the background unlock.
     */
    public int getUnLockStrength() {
        return unLockStrength;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
