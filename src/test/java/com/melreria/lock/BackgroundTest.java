/*
 * Drives the scan service with an advertising StandInLock: a saved lock with auto-unlock on and a
 * strong enough signal is linked, opened, notified and left again, while a weak one or one with
 * auto-unlock off is never linked. Also checks that Bluetooth off and on restarts scanning, a
 * destroyed service is started again, a removed task is saved, and Home drops the link.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.grasea.grandroid.ble.GrandroidBle;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.Lock;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;

import java.util.Collections;

/**
 * The background auto-unlock, the scan service's upkeep and the Home key.
 */
public class BackgroundTest extends LockTestBase {

    /**
     * Saves the lock as paired, then overwrites the saved list with just that lock carrying the
     * chosen auto-unlock flag, since the flag lives in the lock-list JSON.
     */
    private StandInLock savedLockWithAutoUnlock(int rssi, boolean autoUnlock) {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", rssi);
        Lock saved = savePairedLock(lock, "Ann", 1);
        saved.setNeedAutoUnlock(autoUnlock);
        config().setLockListJson(new Gson().toJson(Collections.singletonList(saved)));
        return lock;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aSavedLockInRangeIsUnlockedInTheBackgroundAndLeftAgain() {
        StandInLock lock = savedLockWithAutoUnlock(-50, true);
        lock.advertise();
        waitFor(() -> lock.open);
        waitFor(() -> shadowOf(notifications()).getNotification(9453) != null);
        waitFor(() -> !lock.isLinked());
        assertEquals(1, lock.records.size());
    }

    @Test
    public void aKeyTheLockDoesNotKnowGetsThePasswordErrorNotification() {
        StandInLock lock = savedLockWithAutoUnlock(-50, true);
        // Clearing index 1 of the lock's names and keys before it is ever linked leaves the
        // phone's key unknown to it, so the unlock must fail and the lock stay shut.
        lock.names[1] = null;
        lock.keys[1] = null;
        lock.advertise();
        waitFor(() -> shadowOf(notifications()).getNotification(9000) != null);
        assertFalse(lock.open);
    }

    @Test
    public void aLockBelowItsStrengthOrWithAutoUnlockOffIsNotConnected() throws InterruptedException {
        // -90 is weaker than both SignalStrength levels, -65 and -85, so it is below either as a
        // saved strength, while -50 is stronger than both.
        StandInLock weak = savedLockWithAutoUnlock(-90, true);
        weak.advertise();
        // A condition that must stay false cannot be waited for, so the scan gets half a second of
        // real time and an idle before the no-link check.
        Thread.sleep(500);
        idle();
        assertFalse(weak.isLinked());

        StandInLock off = savedLockWithAutoUnlock(-50, false);
        off.advertise();
        Thread.sleep(500);
        idle();
        assertFalse(off.isLinked());
    }

    private void sendBluetoothState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothTurnedOffAndOnRestartsTheScanAndADestroyedServiceIsStartedAgain() {
        sendBluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        sendBluetoothState(BluetoothAdapter.STATE_OFF);
        // Stopping the scan by hand means the isScanning check below can pass only if the STATE_ON
        // broadcast started it again.
        GrandroidBle.getInstance().getDeviceScanner().stopScan();
        sendBluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        sendBluetoothState(BluetoothAdapter.STATE_ON);
        assertTrue(GrandroidBle.getInstance().getDeviceScanner().isScanning());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Cleared so the next started service can only come from what follows destroy.
        shadowOf(app).clearStartedServices();
        service.destroy();
        idle();
        assertEquals(BlueToothDeviceScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aRemovedTaskIsRemembered() {
        service.get().onTaskRemoved(null);
        assertTrue(app.getSharedPreferences("ModelProxy", Context.MODE_PRIVATE).getBoolean("TaskRemoved", false));
    }

    @Test
    public void homeClosesTheScreenAndDropsTheLink() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        // Close-dialogs with reason homekey is what HomeWatcher reports as a Home press.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(home.isFinishing());
        waitFor(() -> !lock.isLinked());
    }
}
