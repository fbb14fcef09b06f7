/*
 * Shows one connected lock's home screen and hands every user action to a DeviceHomePresenter. The
 * screen shows the lock's name, an open or shut icon, battery and signal icons and an auto-unlock
 * switch. The presenter drives the screen by calling initViews and the lock-state, battery, signal
 * and alert methods. Between onResume and onStop, a timer asks the presenter for a signal reading
 * every three seconds, and the activity listens on the default EventBus for service events. A
 * Disconnected event shows an alert whose button finishes the activity, and every finish first
 * asks the presenter to disconnect.
 */
package com.melreria.lock.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.ServiceEvent;
import com.melreria.lock.model.SignalStrength;
import com.melreria.lock.presenter.DeviceHomePresenter;
import com.grasea.grandroid.mvp.UsingPresenter;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@UsingPresenter(value = DeviceHomePresenter.class, singleton = false)
public class DeviceHomeActivity extends BaseNavBarActivity<DeviceHomePresenter> {

    @BindView(R.id.tv_lock_name)
    TextView tvLockName;
    @BindView(R.id.layout_title)
    LinearLayout layoutTitle;
    @BindView(R.id.iv_lock_status)
    ImageView ivLockStatus;
    @BindView(R.id.layout_lock)
    RelativeLayout layoutLock;
    @BindView(R.id.iv_battery)
    ImageView ivBattery;
    @BindView(R.id.switch_auto_unlock)
    Switch switchAutoUnlock;
    @BindView(R.id.layout_autoconnect)
    LinearLayout layoutAutoConnect;
    @BindView(R.id.iv_signal_strength)
    ImageView ivSignalStrength;
    @BindView(R.id.layout_signal)
    LinearLayout layoutSignal;
    /**
     * Last known lock state, starting as shut; the icon and the command sent by the next tap on
     * the lock icon both follow it.
     */
    private boolean lockOpen = false;

    /**
     * Builds launch extras holding the connection result under the key "IS_CONNECTED".
     */
    public static Bundle newConnectedBundle(boolean isSuccess) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_CONNECTED", isSuccess);
        return bundle;
    }


    public void initViews(Lock lock) {
        setContentView(R.layout.activity_device_home);
        // Binding has to follow setContentView, since the bound views are looked up in the layout
        // just set.
        ButterKnife.bind(this);
        getNavBar().setTitle(R.string.home_nav_title);
        getNavBar().showBackButton();
        tvLockName.setText(lock.getLockName());
        // The auto-connect row is shown only for locks of type 1 and is hidden, taking no space,
        // for any other type.
        layoutAutoConnect.setVisibility(lock.getLockType() == 1 ? View.VISIBLE : View.GONE);
        switchAutoUnlock.setChecked(lock.isNeedAutoUnlock());
        // The listener is attached after setChecked, so restoring the stored value does not send a
        // setAutoUnlock call to the presenter.
        switchAutoUnlock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getPresenter().setAutoUnlock(isChecked);
        });
    }

    @OnClick
    public void onClick(View v) {
        // The binding routes taps on the lock, battery and signal icons here, but only the lock
        // icon has a case, so taps on the other two do nothing.
        switch (v.getId()) {
            case R.id.iv_lock_status:
                // A shut lock is sent unlock and an open one lock.
                getPresenter().setLockState(!lockOpen);
                break;
        }
    }

    @OnClick
    public void onClickSignal() {
        getPresenter().onLockDialogDismiss();
    }

    /**
     * Stores the new state and redraws the icon, exactly as updateLockState below does.
     */
    public void refreshLockState(boolean isOpen) {
        lockOpen = isOpen;
        updateLockIcon();
    }

    public void updateLockState(boolean isOpen) {
        lockOpen = isOpen;
        updateLockIcon();
    }

    public void updateBatteryIcon(long batteryLevel) {
        // Both thresholds are parsed from hex text on every call. A level equal to BATTERY_HIGH
        // shows the medium icon, and one equal to BATTERY_LOW falls to the low icon, because each
        // lower bound is exclusive and each upper bound inclusive.
        long BATTERY_HIGH = Long.parseLong("0C9B", 16);
        long BATTERY_LOW = Long.parseLong("0C2C", 16);
        if (batteryLevel > BATTERY_HIGH) {
            ivBattery.setImageResource(R.drawable.power_h);
        } else if (batteryLevel > BATTERY_LOW && batteryLevel <= BATTERY_HIGH) {
            ivBattery.setImageResource(R.drawable.power_m);
        } else {
            ivBattery.setImageResource(R.drawable.power_low);
        }
    }

    public void updateLockIcon() {
        // lock1 is drawn for open and lock2 for shut.
        ivLockStatus.setImageResource(lockOpen ? R.drawable.lock1 : R.drawable.lock2);
    }

    public void showManagerView(boolean isAdmin) {
        // Posted to the UI thread so callers on other threads can use it; for a non-admin the nav
        // bar's right view is left as it was.
        runOnUiThread(() -> {
            if (isAdmin) {
                View manView = LayoutInflater.from(DeviceHomeActivity.this).inflate(R.layout.view_manager, null);
                manView.setOnClickListener(v -> {
                    DeviceHomeActivity.this.changeToActivity(DevicesActivity.class, null);
                });
                getNavBar().setRightView(manView);
            }
        });

    }


    private Timer refreshTimer;

    private void startTimer() {
        // a timer left over from an earlier resume would otherwise keep running
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                DeviceHomeActivity.this.getPresenter().refreshRssi();

            }
        };
        // The first refresh comes after 3000 ms and then every 3000 ms, and the task runs on the
        // Timer's own background thread, not the UI thread.
        this.refreshTimer.schedule(timerTask, 3000, 3000);
    }

    public void updateSignalIcon(int level) {

        // Posted to the UI thread so callers on other threads can use it. A level equal to the L
        // strength still gets the weaker wifi2 icon; only a level above it shows wifi4.
        runOnUiThread(() -> {
            if (level > SignalStrength.L.getStrength()) {
                ivSignalStrength.setImageResource(R.drawable.wifi4);
            } else {
                ivSignalStrength.setImageResource(R.drawable.wifi2);
            }
        });
    }

    public void showErrorAndDisconnect(int errorRes) {
        // Pressing the alert's button calls disconnect.
        alert(getString(errorRes), (dialog, which) -> {
            disconnect();
        });
    }

    public void dismissDisconnectDialog() {
        // Closes whatever alert is stored in disconnectDialog, such as the one onMessageEvent
        // shows.
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        // The presenter is told to disconnect before the activity finishes, so every finish,
        // including the one from the disconnect alert, goes through it.
        getPresenter().disconnectAndGoHome();
        super.finish();
    }

    public void showTimeoutAlert() {
        runOnUiThread(() -> {
            // Any loading dialog is hidden before the timeout alert appears.
            hideLoadingDialog();
            alert(getString(R.string.timer_out), (dialog, which) -> {
                dialog.dismiss();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new timer starts each time the activity comes back to the foreground, and startTimer
        // cancels any older one.
        startTimer();
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // it is already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Delivered on the main thread; only Disconnected is acted on, and any other status is just
     * logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServiceEvent event) {
        Logger.logDebug("onMessageEvent from service Status:" + event.status);
        if (event.status == ServiceEvent.Status.Disconnected) {
            hideLoadingDialog();
            // The alert is kept in disconnectDialog so dismissDisconnectDialog can close it, and
            // its button finishes the activity, which in turn asks the presenter to disconnect.
            disconnectDialog = alert(getString(R.string.disconnect), (dialog, which) -> {
                dialog.dismiss();
                DeviceHomeActivity.this.finish();
            });
        }
    }

    @Override
    protected void onStop() {
        if (refreshTimer != null) {
            // cancel stops future runs and purge drops the cancelled task from the queue; the
            // field is not cleared, and cancelling it again in startTimer has no effect.
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        // This pairs with the registration in onResume, so no events arrive while the screen is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
