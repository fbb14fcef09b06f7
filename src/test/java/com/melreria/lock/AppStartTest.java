/*
 * Checks app start-up: the scan service has been started and runs in the foreground with an
 * ongoing notification, the scan screen opens with its scan button and list, and the app counts as
 * foreground only while one of its screens is started.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.Button;

import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.ble.BlueToothDeviceScanService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AppStartTest extends LockTestBase {

    @Test
    public void appStartsTheScanServiceInTheForegroundAndOpensTheScanScreen() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlueToothDeviceScanService.class.getName(), started.getComponent().getClassName());
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(ongoing);
        // The ongoing flag is one bit of flags, so it is masked out rather than compared with the
        // whole value.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.start_scan_nav_btn), ((Button) main.findViewById(R.id.scan_btn)).getText().toString());
        assertNotNull(main.findViewById(R.id.recyclerview));
        assertTrue(app.isForeground());
    }

    @Test
    public void theAppIsInTheForegroundWhileOneOfItsScreensIsStarted() {
        // Two screens are started; stopping the first leaves one started, so the app is still
        // foreground, and stopping the second leaves none.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        assertTrue(app.isForeground());
        second.stop();
        assertFalse(app.isForeground());
    }
}
