/*
 * Drives the lock's home screen by turning replies from the connected lock into view updates and
 * follow-up requests. onActivityCreate resolves the current lock, builds the reply listener and
 * starts enterPairMode, whose delayed task marks the admin check as pending and arms a 30 s
 * timeout. Replies then chain further requests: a battery reply asks for admin mode, the admin
 * result asks to leave it, and a 0E reply asks for the lock position. onActivityResume binds the
 * same listener again and handles disconnects. Lock, unlock and RSSI requests come from the
 * activity.
 */
package com.melreria.lock.presenter;

import android.content.Intent;
import android.os.Bundle;

import com.melreria.lock.MelreRiaApplication;
import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.activity.BaseNavBarActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.ReceiveDataEvent;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceHomePresenter extends BasePresenter<DeviceHomeActivity> {

    /**
     * Set from the latest 0D reply, true only for 0D09, and copied into the stored lock.
     */
    boolean isAdmin = false;
    private BleProtocol.OnReceiveDataListener dataListener;
    /**
     * This timer holds enterPairMode's delayed step and, scheduled from that step, the 30 s
     * timeout.
     */
    private Timer timer = new Timer();
    /**
     * Set true when the delayed pair-mode step runs and cleared by any 0D reply; the 30 s timeout
     * shows its alert only while it is still true.
     */
    private boolean pairModeActive = false;

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {
        BlueToothDeviceScanService.hasShowNotify = false;
        // Binds the listener built in onActivityCreate again, since another screen may have
        // replaced it while this one was paused.
        getCurrentBle().setOnReceiveDataListener(dataListener);
        getCurrentBle().setOnConnectionChangeListener(new BleProtocol.OnConnectionChangeListener() {
            @Override
            public void onConnectionChange(boolean isConnecting) {
                // Only a disconnect is acted on, and only while the app is in the foreground.
                // Connecting events are ignored here.
                if(!isConnecting && ((MelreRiaApplication)getContract().getApplication()).isForeground()) {
                    // isClickHome works as a one-shot flag: a disconnect that follows a Home tap
                    // clears it and does not show the disconnect UI.
                    if(!BaseNavBarActivity.isClickHome){
                        getContract().onDisconnect();
                    }else{
                        BaseNavBarActivity.isClickHome = false;
                    }
                }
            }
        });
    }

    @Override
    public void onReceiveDataEvent(ReceiveDataEvent receiveDataEvent) {
        dataListener.onReceiveData(receiveDataEvent.getData(), receiveDataEvent.getFromWhatCharacteristicUUID());
    }

    public void refreshRssi() {
        // If the scan service has flagged the link as down, no read is made and the view goes
        // straight to its disconnect handling.
        if (BlueToothDeviceScanService.isDisconnected) {
            getContract().onDisconnect();
        } else {
            getCurrentBle().readRssi();
            // The icon gets whatever getCurrentRssi holds right after the read request.
            getContract().updateSignalIcon(getCurrentBle().getCurrentRssi());
        }
    }

    private void removeCurrentLock() {
        // Removes the nickname entry along with the stored lock, so the device drops out of both
        // the paired and the nicknamed rows of the device list.
        if (BlueToothDeviceScanService.getNickNameMap().containsKey(getCurrentLock().getAddress())) {
            BlueToothDeviceScanService.getNickNameMap().remove(getCurrentLock().getAddress());
        }
        removeLock(getCurrentLock());
    }

    public void setLockState(boolean unlock) {
        if (getCurrentBle() != null) {
            // The loading dialog stays up until a lock-state reply calls hideLoadingDialog.
            getContract().showLoadingDialog(null,true);
            if (unlock) {
                // Unlocking sends the saved MAC address, while locking sends nothing extra.
                getCurrentBle().unLock(getMacAddress());
            } else {
                getCurrentBle().lock();
            }
        }
    }

    public void onLockDialogDismiss() {
    }

    public void disconnectAndGoHome() {
        // Both service flags are set before the disconnect call, so the scan service sees the link
        // as ended by the user and the notice can be shown again.
        BlueToothDeviceScanService.isDisconnected = true;
        BlueToothDeviceScanService.hasShowNotify = false;
        getCurrentBle().disconnectLock();
        // After a Home tap the app is leaving the foreground, so the jump back to the device list
        // is skipped.
        if(!BaseNavBarActivity.isClickHome){
            getContract().changeToActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }

    public void setAutoUnlock(boolean needAutoUnlock) {
        getCurrentLock().setNeedAutoUnlock(needAutoUnlock);
        // The flag is written back through updateLock so the stored lock keeps it.
        updateLock(getCurrentLock());
    }

    public void enterPairMode() {
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // The task runs on the Timer thread, so the dialog is shown through runOnUiThread.
                getContract().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContract().showLoadingDialog(null,false);
                    }
                });

                pairModeActive = true;
                getCurrentBle().exitPairMode();
                // The timeout is scheduled on the same Timer, 30 s after this step and not after
                // the enterPairMode call, so about 30.3 s after that call.
                DeviceHomePresenter.this.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (pairModeActive) {
                            getContract().showTimeoutAlert();
                        }
                    }
                }, 30000);
            }
        };

        // The first step runs 300 ms after the call.
        timer.schedule(timerTask, 300);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {

        // A missing current lock is looked up by the connected address; if none is stored the
        // screen closes before any listener is set.
        if (getCurrentLock() == null) {
            //沒有當下的Lock時，依目前連線的裝置位址取得
            Lock lock = getLockByAddress(BleProtocol.getInstance().getDeviceAddress());
            if (lock != null) {
                getConfigModel().setCurrentLock(lock);
            } else {
                Logger.logError("current lock is null");
                getContract().finish();
                return;
            }
        }
        // Clears the loading dialog left over from the connection step before the views are built.
        getContract().hideLoadingDialog();
        getContract().initViews(getCurrentLock());

        if (getCurrentBle() != null) {
            dataListener = new BleProtocol.OnReceiveDataListener() {
                @Override
                public void onReceiveData(byte[] data, String fromWhatCharacteristicUUID) {
                    if (data != null) {

                        String hexString = HexUtils.toHex(data);
                        Logger.logError("received: " + hexString);
                        // Any four-digit reply whose second byte is 03, 04, 8A or 96 is handled by
                        // these first branches whatever its first byte, before the prefix checks
                        // below; for example 0B04 takes the 04 branch.
                        if (hexString.length() == 4 && hexString.substring(2, 4).equals("03")) {
                            getContract().hideLoadingDialog();
                            getContract().updateLockState(false);
                        } else if (hexString.length() == 4 && hexString.substring(2, 4).equals("04")) {
                            //開門了
                            getContract().hideLoadingDialog();
                            getContract().updateLockState(true);
                        } else if (hexString.length() == 4 && hexString.substring(2, 4).equals("8A")) {
                            //馬達異常
                            getContract().hideLoadingDialog();
                            // The lock is removed from storage before the error is shown, so it
                            // must be paired again.
                            removeCurrentLock();
                            getContract().showErrorAndDisconnect(R.string.connect_motor_detect_error);
                        } else if (hexString.length() == 4 && hexString.substring(2, 4).equals("96")) {
                            //鎖頭位置異常
                            getContract().hideLoadingDialog();
                            removeCurrentLock();
                            getContract().showErrorAndDisconnect(R.string.connect_lock_reset);
                        } else if (hexString.equals("0306")) {
                            //電池狀態量測完成
                            getCurrentBle().readPowerStatus();
                        } else if (hexString.startsWith("0D")) {
                            //管理員模式結果
                            pairModeActive = false;
                            // Every 0D reply ends the pending pair-mode check, admin or not.
                            isAdmin = hexString.equals("0D09");
                            Lock lock = getCurrentLock();
                            if (lock != null) {
                                lock.setAdmin(isAdmin);
                                updateLock(lock);
                            }
                            Logger.logError("isAdmin?" + isAdmin);
                            getContract().showManagerView(isAdmin);
                            getCurrentBle().exitAdminMode();
                        } else if (hexString.startsWith("0E")) {
                            // A 0E reply always leads to a lock-position request, whose 14 reply
                            // updates the view.
                            getCurrentBle().detectLockStatus();
                            if (hexString.equals("0E0A")) {
                                //已配對過
                            }
                        } else if (hexString.startsWith("01")) {
                            //正常鎖定或還是處於上鎖狀態
                            getContract().hideLoadingDialog();
                            if (hexString.equals("0103")) {
                                getContract().updateLockState(false);
                            } else if (hexString.equals("0187")) {
                                getContract().showErrorAndDisconnect(R.string.password_or_user_name_error);
                            } else if (hexString.equals("0183")) {
                                getContract().showErrorAndDisconnect(R.string.connect_motor_detect_error);
                            }
                        } else if (hexString.startsWith("0B")) {
                            getContract().hideLoadingDialog();
                            if (hexString.equals("0B04")) {
                                getContract().updateLockState(true);
                            }
                        } else if (hexString.startsWith("0C")) {
                            //更新電量
                            String hex = hexString.substring(4);
                            Logger.logError("電壓 =" + Long.parseLong(hex, 16));
                            getContract().updateBatteryIcon(Long.parseLong(hex, 16));
                            // After the battery reading, admin mode is requested, and its 0D
                            // result then calls exitAdminMode.
                            getCurrentBle().enterAdminMode(getMacAddress());
                        } else if (hexString.startsWith("14")) {
                            //量測鎖頭位置
                            getContract().hideLoadingDialog();
                            Logger.logError("偵測鎖頭位置 狀態=" + hexString);
                            // Only 1412 counts as open; any other 14 reply passes false.
                            boolean isLockOpen = hexString.equals("1412");
                            getContract().refreshLockState(isLockOpen);
                            Logger.logError("readRssi success?" + getCurrentBle().readRssi());

                        } else if (hexString.startsWith("00A0")) {
                            Logger.logError("safety mode");
                            getContract().showSafetyModeDialog();
                        }
                    }
                }
            };
            getCurrentBle().setOnReceiveDataListener(dataListener);
            // Pair mode starts only when a BLE object exists, so the admin check and its timeout
            // start only with it.
            enterPairMode();
        }
        // When restored from a saved state flagged as safety mode, the link is marked connected
        // and the safety dialog is shown again in place of the disconnect dialog.
        if(savedInstanceState != null && savedInstanceState.containsKey("IS_SAFETY_MODE") && savedInstanceState.getBoolean("IS_SAFETY_MODE", false)) {
            BleProtocol.getInstance().setIsConnected(true);
            getContract().dismissDisconnectDialog();
            getContract().showSafetyModeDialog();
        }
    }

    @Override
    public void onActivityDestroy() {
    }
}
