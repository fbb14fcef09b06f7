package com.melreria.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MelreRiaApplication for minute ticks and the "restartApps" action.
 */
public class RestartReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // The action is read but nothing is done with it
        intent.getAction();
    }
}
