/*
 * Runs the lock app's main screen: it scans for nearby Bluetooth LE devices, lists them, and
 * starts a connection when the user taps one. A scan starts from the scan button, which onResume
 * and autoStartScan also click through code. onClickScan clears the presenter's devices and the
 * BLE controllers, then starts a ten-second countdown on the button label and a repeating timer
 * that asks the presenter to refresh, with results coming back through updateDeviceList. Timer
 * tasks run on background threads, so the view changes they cause are posted with runOnUiThread.
 * The location permission check controls automatic scanning, and waitForConnection and
 * cancelConnectWait bracket a five-second connection timeout through the shared connecting flag.
 */
package com.melreria.lock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melreria.lock.R;
import com.melreria.lock.adapter.BleDeviceRecyclerAdapter;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.ScanEvent;
import com.melreria.lock.presenter.MainPresenter;
import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.mvp.UsingPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

@UsingPresenter(MainPresenter.class)
public class MainActivity extends BaseNavBarActivity<MainPresenter> {

    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.layout_title)
    LinearLayout layoutTitle;
    @BindView(R.id.tv_nearby)
    TextView tvNearby;
    @BindView(R.id.progressbar)
    ProgressBar progressbar;
    @BindView(R.id.scan_btn)
    Button btnScan;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.introView)
    RelativeLayout introView;

    /**
     * Built in initRecyclerView; updateDeviceList replaces its whole list each time.
     */
    private BleDeviceRecyclerAdapter adapter;
    /**
     * Set by waitForConnection and cleared by cancelConnectWait or the timeout alert's button;
     * while true, the timeout alert can fire and onDisconnect shows nothing.
     */
    private boolean connecting;
    /**
     * Cleared in onPause and set in onResume; only delayedRunnable reads it.
     */
    private boolean resumed = true;
    /**
     * One-shot five-second timer from waitForConnection, cancelled by cancelConnectWait.
     */
    private Timer connectTimeoutTimer;
    /**
     * Repeating refresh timer, replaced by each startRefreshTimer and cancelled in onPause.
     */
    private Timer scanTimer;
    /**
     * Created in initViews; every use checks it for null first.
     */
    private Handler handler;
    /**
     * Assigned in autoStartScan; until then the postDelayed calls in startScanning and
     * stopScanning are skipped.
     */
    private Runnable delayedRunnable;
    /**
     * Kept so that onResume and cancelConnectWait can dismiss the connection-timeout alert.
     */
    private DialogInterface timeoutDialog;
    /**
     * Nulled whenever it is cancelled, so null means no countdown is running.
     */
    private Timer countdownTimer;

    // Set once the permission check has run; cleared again when the permission dialog is confirmed
    private boolean permissionRequested = false;

    /**
     * Posts ScanEvent(true) to EventBus subscribers, starts the refresh timer and, if the BLE
     * library has a scanner, marks it scanning and starts it. It sets the progress bar directly,
     * so it must run on the UI thread; onClickScan is its only caller.
     */
    private void startScanning() {
        if (handler != null && delayedRunnable != null)
            handler.postDelayed(delayedRunnable, 15000);

        EventBus.getDefault().post(new ScanEvent(true));
        startRefreshTimer();

        if (GrandroidBle.getInstance().getDeviceScanner() != null) {
            GrandroidBle.getInstance().getDeviceScanner().setIsScanning(true);
            GrandroidBle.getInstance().getDeviceScanner().startScan();
        }
        progressbar.setVisibility(View.VISIBLE);
    }

    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        // A one-element array lets the anonymous task change the count. Example: the first tick at
        // 1 s shows label+10 and leaves 9; the tenth tick at 10 s shows label+1, reaches 0,
        // restores the plain label and stops scanning.
        final int[] secondsLeft = {10};
        // The task cancels its own timer: the field may meanwhile be nulled or hold a newer one.
        final Timer timer = new Timer();
        countdownTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                setScanButtonText(getString(R.string.scanning_nav_btn) + secondsLeft[0]);
                secondsLeft[0]--;
                if (secondsLeft[0] <= 0) {
                    timer.cancel();
                    timer.purge();
                    // Clears the field only if no newer countdown has replaced it, so a newer
                    // timer keeps its handle.
                    if (countdownTimer == timer)
                        countdownTimer = null;
                    setScanButtonText(getString(R.string.scan_nav_btn));
                    // This runs on the timer thread; stopScanning posts its own view change to the
                    // UI thread.
                    stopScanning();
                }
            }
        };
        // First tick after one second, then one tick every second.
        countdownTimer.schedule(task, 1000, 1000);
    }

    /**
     * Any earlier timer is cancelled first so that only one polls the presenter. The first refresh
     * comes after 50 ms and then every 1250 ms, until onPause cancels it or a new scan replaces
     * it.
     */
    private void startRefreshTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getPresenter().refreshDeviceList();
            }
        }, 50, 1250);
    }

    /**
     * Posts ScanEvent(false) and stops the library scanner if one exists. The countdown's timer
     * thread can call this, so the progress bar is hidden through runOnUiThread and checked for
     * null.
     */
    private void stopScanning() {
        if (handler != null && delayedRunnable != null)
            handler.postDelayed(delayedRunnable, 15000);

        EventBus.getDefault().post(new ScanEvent(false));

        if (GrandroidBle.getInstance().getDeviceScanner() != null) {
            GrandroidBle.getInstance().getDeviceScanner().setIsScanning(false);
            GrandroidBle.getInstance().getDeviceScanner().stopScan();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressbar != null)
                    progressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scans automatically only when checkLocationPermission returns true; otherwise that check has
     * shown the dialog or is still waiting.
     */
    private void checkPermissionAndScan() {
        if (checkLocationPermission()) {
            autoStartScan();
        }
    }

    /**
     * Opens the app's settings page so the user can grant the permission.
     */
    private void openSettingsForPermission(final Activity activity, boolean configLocation) {
        // Runtime permissions began with Android 6.0 (M), so older versions open nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openAppSettings();
        }
    }

    /**
     * The flag is set before the permission is checked, and only the dialog's confirm button
     * clears it. So after the first call, later calls, such as the one in each onResume, return
     * false without checking until that button is pressed.
     */
    private boolean checkLocationPermission() {
        // Skip while an earlier check is still pending
        if (permissionRequested) {
            return false;
        }

        permissionRequested = true;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only show our custom dialog, don't use ActivityCompat.requestPermissions
            showPermissionDialog(this);
            return false;
        }
        return true;
    }


    /**
     * Hides the view after the given seconds on a one-shot background timer, then calls the
     * callback on the UI thread with an empty Message. With 0 seconds the task runs at once, but
     * still on the timer thread, so the hide happens later, not before this method returns.
     */
    private void hideViewAfterDelay(final View view, int seconds, final Handler.Callback callback) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // One run only, so the timer's thread ends with it.
                timer.cancel();
                if (view != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.GONE);

                            if (callback != null) {
                                callback.handleMessage(Message.obtain());
                            }
                        }
                    });
                }
            }
        }, seconds * 1000);
    }

    /**
     * A tap resets the button label, cancels the countdown, stops scanning and asks the presenter
     * to connect to the chosen device; a long press offers deletion.
     */
    private void initRecyclerView() {
        adapter = new BleDeviceRecyclerAdapter(this, new ArrayList<BleDeviceRecyclerAdapter.ItemObject>(), new BleDeviceRecyclerAdapter.SimpleItemConfig()) {
            @Override
            public void onItemClick(ViewHolder holder, int position, ItemObject item) {
                super.onItemClick(holder, position, item);
                // Reset scan button when user selects a device
                setScanButtonText(getString(R.string.scan_nav_btn));
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                stopScanning();
                getPresenter().connectDevice(item.device, item.address);
            }

            @Override
            public void onLongClickLock(ItemObject item) {
                super.onLongClickLock(item);
                confirmDelete(item);
            }

        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Posts the label change to the UI thread, so timer tasks can call it.
     */
    private void setScanButtonText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnScan.setText(text);
            }
        });
    }

    /**
     * The dialog has only a confirm button; confirming lets checkLocationPermission run again and
     * opens the app settings page.
     */
    private void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(this)
                .setMessage("Please grant the location permission to use the lock")
                .setPositiveButton(R.string.alert_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        permissionRequested = false;
                        dialog.dismiss();
                        openSettingsForPermission(activity, true);
                    }
                })
                .show();
    }

    /**
     * Non-admin entries get a confirm/cancel dialog whose confirm asks the presenter to remove the
     * entry; admin entries only get a notice and are kept.
     */
    private void confirmDelete(final BleDeviceRecyclerAdapter.ItemObject item) {
        if (!item.isAdmin)
            alert("", getString(R.string.delete), getString(R.string.alert_btn_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getPresenter().removeDevice(item);
                }
            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        else
            alert("Notice", getString(R.string.alert_admin_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Runs once the permission is granted: it starts the scan service, then performClick goes
     * through the bound click listener to onClickScan.
     */
    private void autoStartScan() {
        // Start BLE scan service
        startScanService();

        // Trigger a scan through the scan button
        btnScan.performClick();

        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                if (resumed) {

                }

            }
        };
    }

    /**
     * Shows the loading dialog and starts a one-shot timer. If connecting is still true after 5000
     * ms, the loading dialog is swapped for a timeout alert; its button clears the controllers,
     * the discovered devices and the visible list, then disconnects.
     */
    public void waitForConnection() {
        connecting = true;
        showLoadingDialog(null);
        connectTimeoutTimer = new Timer();
        connectTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connecting)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            timeoutDialog = alert(getString(R.string.timer_out), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    connecting = false;
                                    GrandroidBle.getInstance().getControllers().clear();
                                    getPresenter().getDiscoveredDevices().clear();
                                    updateDeviceList(new ArrayList<BleDeviceRecyclerAdapter.ItemObject>());
                                    getPresenter().disconnectCurrent();
                                }
                            });
                        }
                    });
            }
        }, 5000);
    }

    public void startScanService() {
        Intent intent = new Intent(this, BlueToothDeviceScanService.class);
        startService(intent);
    }

    /**
     * Copies the list before posting it, so later changes to the caller's list, such as the
     * presenter clearing it, don't reach the adapter.
     */
    public void updateDeviceList(List<BleDeviceRecyclerAdapter.ItemObject> list) {
        final ArrayList<BleDeviceRecyclerAdapter.ItemObject> items = new ArrayList<>(list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setList(items);
            }
        });
    }

    /**
     * The device language is applied before the layout is inflated, so the layout's strings use
     * it. With the presenter's autoConnect set, the intro view stays for 3 s and the permission
     * check starts only after it hides; otherwise the check runs now and the intro hides at once.
     * The flag is then cleared, so a later initViews with the same presenter takes the immediate
     * path.
     */
    @Override
    public void initViews() {
        String lanCode = Locale.getDefault().getLanguage();
        setLanguage(lanCode);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initRecyclerView();
        handler = new Handler();

        if (presenter.autoConnect) {
            hideViewAfterDelay(introView, 3, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    checkPermissionAndScan();
                    return true;
                }
            });
        } else {
            checkPermissionAndScan();
            hideViewAfterDelay(introView, 0, null);
        }
        presenter.autoConnect = false;
    }

    /**
     * Each click starts a fresh scan: the old results are cleared first, and startCountdown
     * cancels any running countdown, so repeated clicks restart the ten seconds.
     */
    @OnClick(R.id.scan_btn)
    public void onClickScan() {
        GrandroidBle.getInstance().getControllers().clear();
        getPresenter().getDiscoveredDevices().clear();
        updateDeviceList(new ArrayList<BleDeviceRecyclerAdapter.ItemObject>());
        setScanButtonText(getString(R.string.start_scan_nav_btn));
        startCountdown();
        startScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDialogClickDisconnect() {
        getPresenter().disableAutoUnlockAndDisconnect();
    }

    /**
     * The service reports a dropped link from its own thread, so the alert is built on the UI
     * thread.
     */
    @Override
    public void onDisconnect() {
        hideLoadingDialog();
        // No alert appears while a connection wait is in progress or the activity is finishing;
        // any exception from building or showing the dialog is ignored.
        if (!connecting && !this.isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(MainActivity.this)
                                .setCancelable(false)
                                .setMessage(getString(R.string.disconnect))
                                .setPositiveButton(R.string.alert_btn_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onMuteAlarm() {
        super.onMuteAlarm();
        getPresenter().navigateAfterConnect(false);
    }

    /**
     * Cancels the pending handler runnable, the refresh timer and the countdown, and posts
     * ScanEvent(false); resumed is cleared first for delayedRunnable.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (handler != null && delayedRunnable != null)
            handler.removeCallbacks(delayedRunnable);

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }

        EventBus.getDefault().post(new ScanEvent(false));
        super.onPause();
    }

    /**
     * Dismisses any leftover timeout alert, then runs the permission check and clicks the scan
     * button, so coming back to the screen starts a new scan through onClickScan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (timeoutDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeoutDialog.dismiss();
                    timeoutDialog = null;
                }
            });
        }
        checkPermissionAndScan();
        btnScan.performClick();
    }

    /**
     * An empty code leaves the locale as it is. Otherwise the new locale becomes the JVM default
     * and is pushed into the base context's resources. Only the language part is kept, so any
     * region is dropped.
     */
    public void setLanguage(String lan) {

        if (lan.equalsIgnoreCase("")) {
            return;
        }
        Locale myLocale = new Locale(lan);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void startService(View view) {
        startScanService();
    }

    /**
     * This is an overload; the call inside resolves to Context.stopService(Intent), not back to
     * itself.
     */
    public void stopService(View view) {
        Intent intent = new Intent(this, BlueToothDeviceScanService.class);
        stopService(intent);
    }

    /**
     * Stops the 5-second connection timeout, ends the wait, and dismisses the timeout alert and
     * loading dialog if shown.
     */
    public void cancelConnectWait() {
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            connectTimeoutTimer.purge();
        }
        // Cleared even when no timer was set, so a timeout task that fires after this sees false
        // and shows no alert.
        connecting = false;

        if (timeoutDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeoutDialog.dismiss();
                    timeoutDialog = null;
                }
            });
        }
        hideLoadingDialog();
        isClickHome = false;
    }
}
