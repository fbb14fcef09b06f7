/*
 * Collects a lock name, a password and an optional nickname for the device the presenter currently
 * holds. Once the terms tick is shown, it asks the presenter to connect with them. For most
 * devices a confirm dialog leads to a single connect call. For devices whose name ends in "PLZ", a
 * countdown dialog and a one-second Timer keep calling connect for up to 60 seconds. That stops on
 * resetPairingState(true), the Cancel button, onPause or the count running out. Service status
 * arrives on the main thread through EventBus: the screen registers in initViews and onResume and
 * unregisters in onPause and onDestroy. The pairing fields are shared between the UI thread and
 * the timer thread.
 */
package com.melreria.lock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.ServiceEvent;
import com.melreria.lock.presenter.ConnectFormPresenter;
import com.grasea.grandroid.mvp.UsingPresenter;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Ties this screen to ConnectFormPresenter, which getPresenter() returns typed through the generic
 * parameter.
 */
@UsingPresenter(ConnectFormPresenter.class)
public class ConnectFormActivity extends BaseNavBarActivity<ConnectFormPresenter> {
    @BindView(R.id.btn_connect)
    Button btnConnect;
    /**
     * Non-null only while a pairing countdown runs; both cancelPairing and resetPairingState(true)
     * clear it.
     */
    private Timer countdownTimer;
    /**
     * Seconds left in the pairing countdown, starting at 60; the timer thread lowers it and reads
     * it.
     */
    private int countdownSeconds;
    @BindView(R.id.et_device_name)
    EditText etDeviceName;
    @BindView(R.id.et_nick_name)
    EditText etNickName;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.iv_check)
    ImageView ivCheck;
    @BindView(R.id.layout_check)
    LinearLayout layoutCheck;
    @BindView(R.id.layout_form)
    LinearLayout layoutForm;
    @BindView(R.id.layout_title)
    LinearLayout layoutTitle;
    /**
     * Not kept in sync with the tick; both click handlers recompute it from ivCheck's visibility.
     */
    boolean isChecked;

    private AlertDialog pairingDialog;
    /**
     * Keeps a second tap from starting another countdown while one is running.
     */
    private boolean pairing;

    @BindView(R.id.registerNotice)
    TextView registerNotice;
    @BindView(R.id.tv_lock_name)
    TextView tvLockName;

    /**
     * Called from the pairing dialog, the timer thread, onDisconnect and onPause, one at a time.
     * Fields are nulled after cancelling, so repeat calls skip them.
     */
    private synchronized void cancelPairing() {
        this.pairing = false;
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer.purge();
            this.countdownTimer = null;
        }
        if (this.pairingDialog != null) {
            this.pairingDialog.dismiss();
            this.pairingDialog = null;
        }
    }

    /**
     * The bundle reaches the presenter through onActivityCreate when it is passed to
     * changeToActivity as extras.
     */
    public static Bundle buildArguments(String name, String address) {
        Bundle args = new Bundle();
        args.putString("NAME", name);
        args.putString("ADDRESS", address);
        return args;
    }

    private void showPairingExitNotice() {
        alert(getString(R.string.alert_pairing_mode_exit_notice), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public void finish() {
        // Every finish call goes through here, including the base class's home-press, disconnect
        // and safety flows, so the presenter is told before the screen closes.
        getPresenter().onFinish();
        super.finish();
    }

    public void showUserFullNotice() {
        hideLoadingDialog();
        // Confirming the notice closes this screen.
        alert(getString(R.string.connect_lock_user_full), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConnectFormActivity.this.finish();
            }
        });
    }
    public void initViews() {
        super.initViews();
        setContentView(R.layout.activity_connect_form);
        ButterKnife.bind(this);
        getNavBar().setTitle(R.string.connect_nav_title);
        getNavBar().showBackButton();
        // Registered here and again in onResume, unregistered in both onPause and onDestroy.
        EventBus.getDefault().register(this);
        // The same "PLZ" suffix test picks the pairing flow in onClick, so the notice text matches
        // the flow the user will see.
        if (getPresenter().getCurrentBle().getDevice().getName().endsWith("PLZ")) {
            this.registerNotice.setText(getText(R.string.connect_note_text_plz));
        } else {
            this.registerNotice.setText(getText(R.string.connect_note_text));
        }
    }

    public void setLockName(String name) {
        this.tvLockName.setText(name);
    }

    /**
     * Called with false, this does nothing. With true, the timer fields are cleared on the
     * caller's thread, and only the dialog dismissal is posted to the UI thread.
     */
    public void resetPairingState(boolean success) {
        if (success) {
            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
                this.countdownTimer.purge();
                this.countdownTimer = null;
            }
            this.pairing = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (ConnectFormActivity.this.pairingDialog != null) {
                        ConnectFormActivity.this.pairingDialog.dismiss();
                        ConnectFormActivity.this.pairingDialog = null;
                    }
                }
            });
            // showLoadingDialog ignores a call while a dialog is already showing, so it is hidden
            // first to force a fresh dialog with msg_loading.
            hideLoadingDialog();
            showLoadingDialog(null);
        }
    }

    @OnClick
    public void onClick() {
        // isShown is also false when an ancestor of the tick is hidden.
        this.isChecked = this.ivCheck.isShown();
        if (this.isChecked) {
            final String deviceName = this.etDeviceName.getText().toString();
            final String password = this.etPassword.getText().toString();
            // Only spaces are stripped, so a name of "   " is rejected while one made of tabs is
            // not.
            if (TextUtils.isEmpty(deviceName.replace(" ", ""))) {
                alert(getString(R.string.alert_name_empty));
                return;
            } else if (!TextUtils.isEmpty(password)) {
                // Devices other than PLZ connect once, only after the user confirms.
                if (!getPresenter().getCurrentBle().getDevice().getName().endsWith("PLZ")) {
                    alert(getString(R.string.connect_confirm_title), getString(R.string.connect_confirm_content), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ConnectFormActivity.this.getPresenter().connect(deviceName, password, ConnectFormActivity.this.etNickName.getText().toString());
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (!this.pairing) {
                    // PLZ locks: resend the connect request every second for 60 seconds while the pairing dialog counts down
                    TimerTask pairingTimerTask;
                    // While pairing is true, further taps on Connect fall through and do nothing.
                    this.pairing = true;
                    this.countdownSeconds = 60;
                    // The dialog cannot be dismissed by Back or an outside tap; only its Cancel
                    // button or the countdown ending closes it.
                    this.pairingDialog = new AlertDialog.Builder(this).setMessage(String.format(getString(R.string.alert_pairing_notice), this.countdownSeconds)).setCancelable(false).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ConnectFormActivity.this.cancelPairing();
                        }
                    }).show();
                    pairingTimerTask = new TimerTask() {
                        public void run() {
                            // At zero the countdown ends: pairing is cancelled on this thread and
                            // the exit notice is posted to the UI.
                            if (ConnectFormActivity.this.countdownSeconds <= 0) {
                                ConnectFormActivity.this.cancelPairing();
                                ConnectFormActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ConnectFormActivity.this.showPairingExitNotice();
                                    }
                                });
                            }
                            // The test is >= 0, so the tick at zero still sends once more. Counts
                            // 60 down to 0 give 61 connect calls about a second apart, and the
                            // last one comes after cancelPairing.
                            if (ConnectFormActivity.this.countdownSeconds >= 0) {
                                ConnectFormActivity.this.getPresenter().connect(deviceName, password, ConnectFormActivity.this.etNickName.getText().toString());
                                // The count is read now: the decrement below runs before the UI does.
                                final int seconds = ConnectFormActivity.this.countdownSeconds;
                                ConnectFormActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (ConnectFormActivity.this.pairingDialog != null) {
                                            ConnectFormActivity.this.pairingDialog.setMessage(String.format(ConnectFormActivity.this.getString(R.string.alert_pairing_notice), seconds));
                                        }
                                    }
                                });
                            }
                            // After the zero tick this reaches -1. The timer was cancelled in that
                            // same run, so no further tick follows.
                            ConnectFormActivity.this.countdownSeconds = ConnectFormActivity.this.countdownSeconds - 1;
                        }
                    };
                    this.countdownTimer = new Timer();
                    // A delay of 0 sends the first connect request at once; later ones follow
                    // every 1000 ms.
                    this.countdownTimer.schedule(pairingTimerTask, 0, 1000);
                }
            } else {
                alert(getString(R.string.alert_pwe_empty));
                return;
            }
            return;
        }
        alert(getString(R.string.alert_check_select));
    }

    @OnClick
    public void onClickNote() {
        this.isChecked = this.ivCheck.isShown();
        // Each tap flips the tick.
        this.ivCheck.setVisibility(this.isChecked ? View.GONE : View.VISIBLE);
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Replaces the base behaviour: it ends any pairing and shows a plain notice without returning
     * to MainActivity. The notice is skipped while the service is still connecting, and a show
     * that throws is ignored.
     */
    public void onDisconnect() {
        hideLoadingDialog();
        cancelPairing();
        if (!BlueToothDeviceScanService.isConnecting && !isFinishing()) {
            try {
                new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.disconnect)).setPositiveButton(R.string.alert_btn_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } catch (Exception e) {
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceEvent event) {
        Logger.logDebug("onMessageEvent from service Status:" + event.status);
        // DeviceReady only ends the loading dialog. Disconnected also shows an alert whose confirm
        // closes the screen. Other statuses are only logged.
        if (event.status == ServiceEvent.Status.DeviceReady) {
            hideLoadingDialog();
        } else if (event.status == ServiceEvent.Status.Disconnected) {
            hideLoadingDialog();
            alert(getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ConnectFormActivity.this.finish();
                }
            });
        }
    }

    protected void onPause() {
        super.onPause();
        cancelPairing();
        // Set to zero after cancelling, so the count is at its end once the screen returns.
        this.countdownSeconds = 0;
        EventBus.getDefault().unregister(this);
    }

    protected void onResume() {
        super.onResume();
        // initViews may already have registered this screen, and EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
