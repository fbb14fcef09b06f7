package com.melreria.lock.presenter;

import android.os.Bundle;

import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.activity.ConnectFormActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.SignalStrength;

/**
 * Presenter for the registration form. Registering runs in steps, each sent when the lock answers
 * the one before: the pairing password, then the user name for a free slot, then this phone's key
 * for that user. The key's reply also says whether this phone is the lock's admin.
 */
public class ConnectFormPresenter extends BasePresenter<ConnectFormActivity> {
    private String lockName;
    private String address;
    private String deviceName;
    private String password;
    private String nickName;
    /**
     * The next step for sendRegisterStep: 0 the password, 1 the user name, 2 the key.
     */
    private int registerState;
    /**
     * Cleared by connect; the first reply after it ends the pairing loop of a PLZ lock.
     */
    private boolean answered;
    private BleProtocol.OnReceiveDataListener dataListener = new BleProtocol.OnReceiveDataListener() {
        @Override
        public void onReceiveData(byte[] data, String fromWhatCharacteristicUUID) {
            if (data != null) {
                String hexString = HexUtils.toHex(data);
                Logger.logError("received: " + hexString + ", registerState = " + registerState);
                if (!answered) {
                    answered = true;
                    getContract().resetPairingState(true);
                }
                if (hexString.equals("0200")) {
                    sendRegisterStep(registerState++);
                } else if (hexString.equals("0280")) {
                    // Wrong pairing password
                    getContract().hideLoadingDialog();
                    getContract().alertMessage(getContract().getString(R.string.password_or_user_name_error), null);
                } else if (hexString.equals("0288")) {
                    // All six user slots are taken
                    getContract().showUserFullNotice();
                } else if (hexString.startsWith("0D")) {
                    // The key is bound: only "0D09" makes this phone the admin.
                    Lock lock = new Lock(address, lockName, nickName, lockName.endsWith("PLZ") ? 0 : 1,
                            SignalStrength.H.getStrength(), hexString.equals("0D09"));
                    updateLock(lock);
                    getConfigModel().setCurrentLock(lock);
                    getContract().changeToActivity(DeviceHomeActivity.class, DeviceHomeActivity.newConnectedBundle(true));
                    getContract().finish();
                }
            }
        }
    };

    private void sendRegisterStep(int state) {
        BleProtocol currentBle = getCurrentBle();
        switch (state) {
            case 0:
                currentBle.enterPairMode(password.getBytes());
                break;
            case 1:
                currentBle.enterPairMode(deviceName.getBytes());
                break;
            case 2:
                currentBle.enterAdminMode(getMacAddress());
                break;
        }
    }

    /**
     * Starts the steps afresh; a PLZ lock's pairing loop calls this every second until the lock
     * answers.
     */
    public void connect(String deviceName, String password, String nickName) {
        this.deviceName = deviceName;
        this.password = password;
        this.nickName = nickName;
        answered = false;
        registerState = 0;
        sendRegisterStep(registerState++);
    }

    public void onFinish() {
        getCurrentBle().setOnReceiveDataListener(null);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        lockName = savedInstanceState.getString("NAME");
        address = savedInstanceState.getString("ADDRESS");
        getContract().initViews();
        getContract().setLockName(lockName);
        getCurrentBle().setOnReceiveDataListener(dataListener);
    }

    @Override
    public void onActivityResume() {
        getCurrentBle().setOnReceiveDataListener(dataListener);
    }
}
