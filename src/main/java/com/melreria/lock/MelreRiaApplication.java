/*
 * Sets up the process when the app starts: installs Crashlytics and registers a receiver that
 * restarts the scan service. It also installs an activity tracker, which isForeground reads, and
 * starts BlueToothDeviceScanService once.
 */
package com.melreria.lock;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.grasea.grandroid.app.GrandroidApplication;

public class MelreRiaApplication extends GrandroidApplication {
    private ActivityTracker activityTracker;
    private boolean serviceStarted;

    /**
     * TIME_TICK is delivered only to receivers registered in code, so registering here makes
     * RestartReceiver run about once a minute while the process is alive.
     */
    private void registerRestartReceiver() {
        RestartReceiver receiver = new RestartReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.TIME_TICK");
        intentFilter.addAction("restartApps");
        registerReceiver(receiver, intentFilter);
    }

    public boolean isForeground() {
        // Reads the tracker created in onCreate, so this must not be called before onCreate has
        // run.
        return this.activityTracker.isForeground();
    }

    public void onCreate() {
        super.onCreate();
        j.a.a.a.c.x(this, new com.crashlytics.android.Crashlytics());
        this.serviceStarted = false;
        registerRestartReceiver();
        this.activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(this.activityTracker);
        if (!this.serviceStarted) {
            Intent service = new Intent(this, BlueToothDeviceScanService.class);
            // From API 26 on, starting a service from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(service);
            } else {
                startService(service);
            }
            this.serviceStarted = true;
        }
    }
}
