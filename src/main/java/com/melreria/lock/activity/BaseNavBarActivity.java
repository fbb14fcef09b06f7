/*
 * Base screen for activities that show the NavBar and drive a BasePresenter. It forwards create,
 * resume, pause and destroy to the presenter. While resumed it watches the home key, which marks
 * the session disconnected, tells the presenter and closes the screen. It also offers alert,
 * loading and safety-mode dialogs and navigation helpers. The disconnect and safety-warning flows
 * both end by restarting MainActivity in a cleared task. A Timer can poll EventBus for a sticky
 * ReceiveDataEvent and hand it to the presenter once, and onDestroy stops that poll.
 */
package com.melreria.lock.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;

import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.ReceiveDataEvent;
import com.melreria.lock.model.ScanEvent;
import com.melreria.lock.presenter.BasePresenter;
import com.melreria.lock.util.HomeWatcher;
import com.melreria.lock.view.NavBar;
import com.melreria.lock.view.SafetyModeDialog;
import com.grasea.grandroid.mvp.GrandroidActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BaseNavBarActivity<P extends BasePresenter> extends GrandroidActivity<P> {
    /**
     * Static, so it is shared by every screen; it is set true on a home press and nothing in this
     * class sets it back.
     */
    public static boolean isClickHome;
    protected SafetyModeDialog dialog;
    protected AlertDialog disconnectDialog;
    private HomeWatcher mHomeWatcher;
    @BindView(R.id.nav_bar)
    NavBar navBar;
    ProgressDialog pd;
    private Timer receiveDataTimer;

    protected AlertDialog alert(String message, DialogInterface.OnClickListener listener) {
        return alert(message, true, listener);
    }

    /**
     * Returns null while the activity is finishing or when show() throws, so callers such as
     * onDisconnect may store null.
     */
    protected AlertDialog alert(String message, boolean isCancelable, DialogInterface.OnClickListener listener) {
        if (isFinishing()) {
            return null;
        }
        try {
            return new AlertDialog.Builder(this).setMessage(message).setCancelable(isCancelable).setPositiveButton(R.string.alert_btn_confirm, listener).show();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * These overloads show at once without the isFinishing check or the catch used above, and
     * return nothing.
     */
    protected void alert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.alert_btn_confirm, null).show();
    }

    protected void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.alert_btn_confirm, null).show();
    }

    protected void alert(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.alert_btn_confirm, listener).show();
    }

    protected void alert(String title, String message, DialogInterface.OnClickListener p_listener, DialogInterface.OnClickListener n_listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.alert_btn_confirm, p_listener).setNegativeButton(R.string.alert_btn_cancel, n_listener).show();
    }

    protected void alert(String title, String message, String p_text, DialogInterface.OnClickListener p_listener, String n_text, DialogInterface.OnClickListener n_listener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(p_text, p_listener).setNegativeButton(n_text, n_listener).show();
    }

    public void alertMessage(String message, DialogInterface.OnClickListener listener) {
        alert(message, listener);
    }

    /**
     * Only builds the dialog; the caller must show it.
     */
    protected AlertDialog alertWithView(View view, String title, String message, DialogInterface.OnClickListener p_listener, DialogInterface.OnClickListener n_listener) {
        return new AlertDialog.Builder(this).setView(view).setTitle(title).setMessage(message).setPositiveButton(R.string.alert_btn_confirm, p_listener).setNegativeButton(R.string.alert_btn_cancel, n_listener).create();
    }

    public void changeToActivity(Class<?> activity, Bundle args) {
        changeToActivity(activity, args, 0);
    }

    /**
     * A flag of 0 leaves the intent's flags untouched; any other value replaces them through
     * setFlags rather than adding to them.
     */
    public void changeToActivity(Class<?> activity, Bundle args, int flag) {
        Intent intent = new Intent(this, activity);
        if (args != null) {
            intent.putExtras(args);
        }
        if (flag != 0) {
            intent.setFlags(flag);
        }
        startActivity(intent);
    }

    public void changeToActivityForResult(Class<?> activity, Bundle args, int requestCode) {
        changeToActivityForResult(activity, args, 0, requestCode);
    }

    public void changeToActivityForResult(Class<?> activity, Bundle args, int flag, int requestCode) {
        Intent intent = new Intent(this, activity);
        if (args != null) {
            intent.putExtras(args);
        }
        if (flag != 0) {
            intent.setFlags(flag);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Finishes this screen first, then starts MainActivity in a cleared task.
     */
    public void disconnect() {
        finish();
        changeToActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public NavBar getNavBar() {
        return this.navBar;
    }

    public void hideLoadingDialog() {
        // Dismisses only a dialog that is showing, and only while the activity is not finishing.
        if (this.pd != null && this.pd.isShowing() && !isFinishing()) {
            this.pd.dismiss();
        }
    }

    /**
     * Empty hook; subclasses such as ConnectFormActivity set their content view and bind views
     * here.
     */
    public void initViews() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mHomeWatcher = new HomeWatcher(this);
        // The listener stays registered but only fires between startWatch in onResume and
        // stopWatch in onPause.
        this.mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            public void onHomePressed() {
                // The static flags are set before the presenter is told, so the presenter sees the
                // disconnected state when onHomePressed runs.
                BaseNavBarActivity.isClickHome = true;
                BlueToothDeviceScanService.isGattServicesConnected = false;
                BaseNavBarActivity.this.getPresenter().onHomePressed();
                BaseNavBarActivity.this.finish();
            }

            public void onHomeLongPressed() {
            }
        });
        // The progress dialog is built before the presenter hears of the creation, so a loading
        // dialog requested from onActivityCreate has one to use.
        this.pd = new ProgressDialog(this);
        this.pd.setCancelable(false);
        getPresenter().onActivityCreate(getIntent().getExtras());
    }

    protected void onDestroy() {
        // The poll is stopped before the presenter is told of the destroy, so no later tick starts
        // a new delivery to it.
        if (this.receiveDataTimer != null) {
            this.receiveDataTimer.cancel();
        }
        getPresenter().onActivityDestroy();
        super.onDestroy();
    }

    public void onDialogClickDisconnect() {
    }

    /**
     * Only the alert is posted to the UI thread; the loading dialog is hidden on the caller's
     * thread. Confirming the alert runs disconnect().
     */
    public void onDisconnect() {
        hideLoadingDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                BaseNavBarActivity.this.disconnectDialog = BaseNavBarActivity.this.alert(BaseNavBarActivity.this.getString(R.string.disconnect), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BaseNavBarActivity.this.disconnect();
                    }
                });
            }
        });
    }

    public void onLoadingDialogCanceled() {
    }

    public void onMuteAlarm() {
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    protected void onPause() {
        this.mHomeWatcher.stopWatch();
        getPresenter().onActivityPause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        // Each resume posts ScanEvent(true) before the home watcher and presenter resume.
        EventBus.getDefault().post(new ScanEvent(true));
        this.mHomeWatcher.startWatch();
        getPresenter().onActivityResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    public void showLoadingDialog(String message) {
        showLoadingDialog(message, false);
    }

    /**
     * Does nothing while a dialog is already showing, so a new message is not applied then. A null
     * message uses msg_loading.
     */
    public void showLoadingDialog(String message, boolean isCancelable) {
        if (this.pd != null && !this.pd.isShowing()) {
            if (message == null) {
                message = getString(R.string.msg_loading);
            }
            this.pd.setCancelable(isCancelable);
            // The cancel listener is replaced on every show; it only fires when the dialog is
            // cancelable.
            this.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    BaseNavBarActivity.this.onLoadingDialogCanceled();
                }
            });
            this.pd.setMessage(message);
            if (!isFinishing()) {
                try {
                    this.pd.show();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }
    }

    public void showSafetyModeDialog() {
        hideLoadingDialog();
        // The fragment is built once and reused, and its listener reads this.dialog, so the field
        // must stay set while the dialog can be clicked.
        if (this.dialog == null) {
            this.dialog = SafetyModeDialog.newInstance(new SafetyModeDialog.SafetyModeListener() {
                // Warning path: close the dialog and this screen, run the subclass hook, then
                // restart MainActivity in a cleared task.
                public void onWarningConfirmed() {
                    BaseNavBarActivity.this.dialog.dismiss();
                    BaseNavBarActivity.this.finish();
                    BaseNavBarActivity.this.onDialogClickDisconnect();
                    BaseNavBarActivity.this.changeToActivity(MainActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                // Danger path: close the dialog, have the presenter mute the alarm, then run the
                // subclass hook; the screen stays open.
                public void onDangerConfirmed() {
                    BaseNavBarActivity.this.dialog.dismiss();
                    BaseNavBarActivity.this.getPresenter().muteAlarm();
                    BaseNavBarActivity.this.onMuteAlarm();
                }
            });
        }
        // isAdded keeps a second call from adding the same fragment while it is already attached.
        if (!this.dialog.isAdded()) {
            this.dialog.setCancelable(false);
            this.dialog.show(getFragmentManager(), "SafetyModeDialog");
        }
    }

    // Polls every 500 ms for a sticky ReceiveDataEvent and hands the first one to the presenter
    protected void startTimerToReceiveData() {
        // run() executes on the Timer's own thread, so onReceiveDataEvent is called off the UI
        // thread. An earlier poll is cancelled, and onDestroy cancels this one.
        if (this.receiveDataTimer != null) {
            this.receiveDataTimer.cancel();
        }
        final Timer timer = new Timer();
        this.receiveDataTimer = timer;
        timer.schedule(new TimerTask() {
            public void run() {
                // The event is handed over, the timer stopped and the sticky copy removed, so each
                // posted event reaches the presenter at most once; with no event the poll keeps
                // running.
                ReceiveDataEvent event = EventBus.getDefault().getStickyEvent(ReceiveDataEvent.class);
                if (event != null) {
                    BaseNavBarActivity.this.getPresenter().onReceiveDataEvent(event);
                    timer.cancel();
                    EventBus.getDefault().removeStickyEvent(ReceiveDataEvent.class);
                }
            }
        }, 500, 500);
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
