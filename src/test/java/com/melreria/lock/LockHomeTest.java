/*
 * Drives DeviceHomeActivity against a linked StandInLock: the handshake's lock and battery icons,
 * opening and shutting by tapping, the manager button, the saved auto-unlock switch, the signal
 * icon, and each way the screen ends, from a forgotten key, a timeout, a dropped link, going back,
 * or safety mode.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import java.util.ArrayList;

import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lock's home screen, and safety mode.
 */
public class LockHomeTest extends LockTestBase {
    /**
     * A six-byte key, the length ConfigModel gives this phone's key, registered on the lock under
     * a separate Admin user.
     */
    private static final byte[] OTHER_KEY = {9, 9, 9, 9, 9, 9};

    @Test
    public void theHandshakeShowsTheLockAndTappingTheIconOpensAndShutsIt() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        lock.batteryMillivolts = 3150;
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        // lock2 is the shut icon and lock1 the open one, as the taps below confirm by checking
        // lock.open after each change.
        assertEquals(R.drawable.lock2, drawableOf(home, R.id.iv_lock_status));
        assertEquals(R.drawable.power_m, drawableOf(home, R.id.iv_battery));
        assertFalse(lock.adminMode);
        clickText(home, R.string.manager);
        // With no other user added, the manager button is shown and starts DevicesActivity,
        // checked by class name alone.
        assertEquals("com.melreria.lock.activity.DevicesActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.iv_lock_status).performClick();
        waitFor(() -> drawableOf(home, R.id.iv_lock_status) == R.drawable.lock1);
        assertTrue(lock.open);
        home.findViewById(R.id.iv_lock_status).performClick();
        waitFor(() -> drawableOf(home, R.id.iv_lock_status) == R.drawable.lock2);
        assertFalse(lock.open);
    }

    @Test
    public void aUserGetsNoManagerButtonTheAutoUnlockSwitchIsSavedAndTheSignalFollowsTheLock() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        lock.addUser("Admin", OTHER_KEY);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window by the button's text, so an empty result means no view there
        // carries the manager label.
        home.getWindow().getDecorView().findViewsWithText(found, home.getString(R.string.manager), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.isEmpty());

        ((Switch) home.findViewById(R.id.switch_auto_unlock)).setChecked(true);
        // The switch is saved into the lock-list JSON at once; the text match relies on Gson
        // writing the field name with no spaces.
        assertTrue(config().getLockListJson().contains("\"needAutoUnlock\":true"));

        waitFor(() -> drawableOf(home, R.id.iv_signal_strength) == R.drawable.wifi4);
        // Moving the lock from -50 to -95 dBm must take the signal icon from wifi4 down to wifi2.
        lock.setRssi(-95);
        waitFor(() -> drawableOf(home, R.id.iv_signal_strength) == R.drawable.wifi2);
    }

    @Test
    public void aKeyTheLockNoLongerKnowsIsShownAndDisconnects() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        // The key is forgotten only after the handshake, so the screen opens normally and the next
        // tap gets the error.
        lock.names[1] = null;
        lock.keys[1] = null;
        home.findViewById(R.id.iv_lock_status).performClick();
        waitForAlert(home, R.string.password_or_user_name_error);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertNewTask(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.open);
    }

    /**
     * Masking with both flags checks that each one is set while ignoring any other flags on the
     * intent.
     */
    private static void assertNewTask(Intent main) {
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, main.getFlags() & flags);
    }

    @Test
    public void withNoLockToShowTheHomeScreenCloses() {
        DeviceHomeActivity home = open(DeviceHomeActivity.class, new Intent(app, DeviceHomeActivity.class));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theHandshakeTimeoutFromTheTimerThreadShowsItsAlert() throws InterruptedException {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        // showTimeoutAlert is called off the main thread, and join makes sure that call has
        // returned before the alert is awaited.
        Thread timer = new Thread(home::showTimeoutAlert);
        timer.start();
        timer.join();
        waitForAlert(home, R.string.timer_out);
    }

    @Test
    public void aDroppedLinkShowsTheDisconnectAlertAndLeavingDisconnects() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        clickText(home, R.string.back);
        assertTrue(home.isFinishing());
        waitFor(() -> !lock.isLinked());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Going back reaches MainActivity with CLEAR_TOP, unlike the new-task pair used when a
        // forgotten key or safety mode ends the screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        DeviceHomeActivity again = openHome(lock);
        lock.dropLink();
        waitForAlert(again, R.string.disconnect);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void safetyModeOnTheHomeScreenCanMuteTheAlarm() throws InterruptedException {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        DeviceHomeActivity home = openHome(lock);
        lock.reportSafetyMode();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // The negative button is SafetyModeDialog's mute choice, so the alarm goes quiet and the
        // screen stays open.
        Dialog safety = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) safety).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(lock.alarm);
        assertFalse(home.isFinishing());
    }

    @Test
    public void safetyModeOnTheScanScreenDisconnectsAndTurnsAutoUnlockOff() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        // Auto-unlock is switched on by editing the saved JSON text, so the later check can show
        // that safety mode set it back to false.
        config().setLockListJson(config().getLockListJson().replace("\"needAutoUnlock\":false", "\"needAutoUnlock\":true"));
        MainActivity main = tapLockOnMain(lock);
        // Cleared so the new-task check sees the start caused by safety mode, not earlier starts
        // from tapping the lock.
        shadowOf(app).clearNextStartedActivities();
        lock.reportSafetyMode();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is SafetyModeDialog's disconnect choice, so the scan screen closes,
        // auto-unlock is switched off and the link drops.
        idle();
        assertTrue(main.isFinishing());
        assertTrue(config().getLockListJson().contains("\"needAutoUnlock\":false"));
        waitFor(() -> !lock.isLinked());
        assertNewTask(shadowOf(app).getNextStartedActivity());
    }
}
