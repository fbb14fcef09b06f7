package com.melreria.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melreria.lock.ble.BlueToothDeviceScanService;

/**
 * Registered by MelreRiaApplication for minute ticks and the "restartApps" action.
 */
public class RestartReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // Both actions start the service again, as MelreRiaApplication does; a running one only
        // gets a new start command.
        Intent service = new Intent(context, BlueToothDeviceScanService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
