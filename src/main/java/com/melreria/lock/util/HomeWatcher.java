/*
 * Turns the system's close-dialogs broadcast into Home callbacks: startWatch registers one
 * receiver, which reads the reason extra and calls onHomePressed for homekey or onHomeLongPressed
 * for recentapps, and stopWatch unregisters it. The listener is read on each broadcast, so it can
 * be set before or after startWatch; with none set, or no reason, nothing happens.
 */
package com.melreria.lock.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when Home is pressed (or held) while watching, from the system's
 * close-dialogs broadcast and its reason.
 */
public class HomeWatcher {
    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private OnHomePressedListener listener;
    /**
     * Guards both register and unregister, so repeated startWatch or stopWatch calls do nothing;
     * Android rejects unregistering a receiver that is not registered.
     */
    private boolean watching;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if (!watching) {
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            watching = true;
        }
    }

    public void stopWatch() {
        if (watching) {
            context.unregisterReceiver(receiver);
            watching = false;
        }
    }
}
