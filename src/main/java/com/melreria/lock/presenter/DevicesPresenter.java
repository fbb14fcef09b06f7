/*
 * Runs the user list and the admin actions on a connected lock: password change, user deletion and
 * transmit power. It enters admin mode on create, then loads user rows one by one as each 12 reply
 * asks for the next index. The password change is a small state machine: passwordState picks the
 * next step in sendPasswordStep (admin mode, pair mode with the old password, then the new
 * password), and each 0D09 or 02…00 reply moves it on. currentUserIndex is shared by the user
 * loading and the deletion result.
 */
package com.melreria.lock.presenter;

import android.content.DialogInterface;
import android.os.Bundle;

import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.activity.DevicesActivity;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.model.Device;
import com.melreria.lock.view.ChangePasswordDialog;

public class DevicesPresenter extends BasePresenter<DevicesActivity> {
    /**
     * Created in showPasswordDialog; its listener reads both passwords from it.
     */
    ChangePasswordDialog inputDialog;
    /**
     * Set on create before admin mode is entered, and cleared once user loading passes index 6.
     */
    boolean busy;
    private String newPassword;
    private String pairKey;
    /**
     * Index of the next password step; values above 2 send nothing in sendPasswordStep.
     */
    private int passwordState;
    /**
     * Starts at 1; it is both the next user index to load and the row index passed to
     * onDeleteResult.
     */
    int currentUserIndex;
    private BleProtocol.OnReceiveDataListener dataListener = new BleProtocol.OnReceiveDataListener() {
        @Override
        public void onReceiveData(byte[] data, String fromWhatCharacteristicUUID) {
            if (data != null) {

                String hexString = HexUtils.toHex(data);
                Logger.logError("received: " + hexString + ", lastChangePWState = " + passwordState);
                if (hexString.equals("0D09")) {
                    //進入Admin Mode
                    getCurrentBle().getCurrentTxPower();
                    // The first 0D09 after create only moves the state to 1. For example, a dialog
                    // confirm at state 1 sends pair mode and sets 2; the next 02…00 reply sends
                    // the new password and sets 3.
                    if (passwordState == 0) {
                        passwordState = 1;
                    } else {
                        // Reached when the dialog confirm itself asked for admin mode: state 1
                        // sends pair mode with the old password and moves to 2.
                        sendPasswordStep(passwordState++);
                    }
                } else if (hexString.startsWith("02")) {
                    // These checks look at the string's last two digits, not a fixed byte.
                    if (hexString.endsWith("00")) {
                        //修改密碼並成功
                        sendPasswordStep(passwordState++);
                    } else if (hexString.endsWith("80")) {
                        //修改密碼時代碼錯誤
                        getContract().showChangePwResult(80);
                    } else if (hexString.endsWith("86")) {
                        getContract().showChangePwResult(86);
                    }
                } else if (hexString.startsWith("07")) {
                    //配對相關
                    if (hexString.endsWith("80")) {
                        getContract().showChangePwResult(80);
                    } else if (hexString.endsWith("84")) {
                        getContract().showChangePwResult(84);

                        getCurrentBle().exitPairMode();
                    } else if (hexString.endsWith("90")) {
                        getContract().showChangePwResult(90);
                    } else if (hexString.endsWith("14")) {
                        getContract().showChangePwResult(14);
                    } else {
                        // Any other 07 code is shown as its second byte read as hex; for example
                        // 0705 shows 5.
                        getContract().showChangePwResult(Integer.parseInt(hexString.substring(2, 4), 16));
                    }
                } else if (hexString.startsWith("15")) {
                    //將使用者刪除後，繼續載入其他使用者
                    getCurrentBle().loadUsers(currentUserIndex);
                } else if (hexString.startsWith("12")) {
                    //讀取使用者
                    if (!hexString.equals("1293")) {
                        // The user name is every byte after the first two, turned into a String
                        // with the platform default charset and trimmed.
                        byte[] bytes = new byte[data.length - 2];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = data[i + 2];
                        }
                        String userName = new String(bytes);
                        // The slot is the second byte's hex digits read as a base-10 number; for
                        // example 1203… gives slot 3.
                        int slot = Integer.parseInt(hexString.substring(2, 4));
                        getContract().addDevice(userName.trim(), slot);
                    }

                    // Each reply asks for the next index up to 6, so loading stops only after a
                    // reply arrives at index 6; a 1293 reply adds no row but still moves on.
                    if (currentUserIndex < 6) {
                        getCurrentBle().loadUsers(++currentUserIndex);
                    } else {
                        busy = false;
                    }
                } else if (hexString.startsWith("10")) {
                    getContract().hideLoadingDialog();
                    //傳訊強度設定結果
                    boolean isSuccess = hexString.equals("100B");
                    getContract().onPowerSetResult(isSuccess);
                } else if (hexString.startsWith("0A")) {
                    //刪除使用者結果
                    getContract().hideLoadingDialog();
                    boolean isDelete = hexString.equals("0A08");
                    Logger.logError("isSuccess delete user?" + isDelete);
                    // currentUserIndex was set by deleteUser, so the result refers to that row.
                    getContract().onDeleteResult(isDelete, currentUserIndex);
                }
            }
        }
    };


    /**
     * Maps a state to one lock request; any state outside 0–2 sends nothing.
     */
    private void sendPasswordStep(int state) {
        BleProtocol currentBle = getCurrentBle();
        switch (state) {
            case 0:
                currentBle.enterAdminMode(getMacAddress());
                break;
            case 1:
                currentBle.enterPairMode(pairKey.getBytes());
                break;
            case 2:
                currentBle.changePassword(newPassword);
                break;


        }
    }

    public void showPasswordDialog() {
        inputDialog = new ChangePasswordDialog(getContract(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                newPassword = inputDialog.getNewPassword();
                pairKey = inputDialog.getOldPassword();
                // States 0 and 2 restart at 0 (admin mode first), while 1 and anything above 2
                // restart at 1 (pair mode); the post-increment leaves the state one past the step
                // just sent.
                passwordState = passwordState == 1 ? 1 : (passwordState > 2 ? 1 : 0);
                sendPasswordStep(passwordState++);
            }
        });
    }

    public void deleteUser(Device device, int index) {
        if (getCurrentBle() != null) {
            // Saved so the 0A result names this row and a 15 reply reloads from here.
            currentUserIndex = index;
            getContract().showLoadingDialog(null);
            getCurrentBle().deleteUser(device.getName().getBytes());
        }
    }

    public void setTxPower(int power) {
        if (getCurrentBle() != null) {
            getContract().showLoadingDialog(null);
            // The menu index maps in reverse: 0 sends 2, 1 sends 1, 2 sends 0; any other value
            // sends nothing.
            switch (power) {
                case 0:
                    getCurrentBle().setBleTxPower(2);
                    break;
                case 1:
                    getCurrentBle().setBleTxPower(power);
                    break;
                case 2:
                    getCurrentBle().setBleTxPower(0);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // Resets all shared state on each create, since the presenter keeps its fields between
        // screens.
        currentUserIndex = 1;
        passwordState = 0;
        busy = false;
        getContract().initViews();
        if (getCurrentBle() != null) {

            getCurrentBle().setOnReceiveDataListener(dataListener);
            if (!busy) {
                busy = true;
                try {
                    getCurrentBle().enterAdminMode(getMacAddress());
                } catch (Exception ex) {
                    getContract().onDisconnect();
                }
            }
        }
    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {
        getCurrentBle().setOnReceiveDataListener(dataListener);
    }
}
