/*
 * Drives MainActivity under Robolectric against StandInLock objects that play the locks. The tests
 * cover scanning and listing, the location permission dialog, forgetting a saved lock with a long
 * press, tapping a row to open either the register form or a saved lock's home, and a lock that
 * never answers. Each test opens the screen with openMain, which also keeps the list. Tests then
 * poll with the base class's waitFor, because the app's timers run off the main looper.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.melreria.lock.activity.ConnectFormActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Scan, forget a saved lock, connect.
 */
public class MainScreenTest extends LockTestBase {
    private MainActivity main;
    private RecyclerView list;

    /**
     * Keeps the activity and its list in fields so that rowName and the waitFor lambdas can reach
     * them once the screen is open.
     */
    private void openMain() {
        main = open(MainActivity.class, new Intent(app, MainActivity.class));
        list = main.findViewById(R.id.recyclerview);
    }

    private String rowName(int position) {
        // Throws if the row's holder is not laid out yet, which is why every caller first waits
        // for findViewHolderForAdapterPosition to return non-null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void scanListsTheLocksInRangeWithSavedOnesMarkedPaired() {
        StandInLock saved = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(saved, "Ann", 1);
        new StandInLock("C0:FF:EE:00:00:02", "BLE Lock 7", -70).advertise();
        new StandInLock("C0:FF:EE:00:00:03", "Speaker", -40).advertise();
        saved.advertise();
        openMain();
        Button scan = main.findViewById(R.id.scan_btn);
        // The button shows the scanning text followed by the number 10. Waiting for it shows the
        // scan has started before any rows are checked.
        waitFor(() -> scan.getText().toString().equals(main.getString(R.string.scanning_nav_btn) + 10));

        // Three devices advertise besides the saved lock, but only two rows appear. The saved lock
        // is row 0, with the paired text appended to its name, and "Speaker" is not listed.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("MELRERIA-01" + main.getString(R.string.paired), rowName(0));
        assertEquals("BLE Lock 7", rowName(1));
    }

    @Test
    public void withoutLocationPermissionTheDialogLeadsToTheAppSettings() {
        // The permission is denied before the screen opens, so the alert is already showing. Its
        // positive button must start the app-details settings screen for this package.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openMain();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void forgettingASavedLockRemovesItButAnAdminsLockOnlyGetsANotice() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        // Another user is added before Ann, so Ann is registered second. This half expects a plain
        // forget with no admin notice.
        lock.addUser("Admin", new byte[]{9, 9, 9, 9, 9, 9});
        savePairedLock(lock, "Ann", 1);
        lock.advertise();
        openMain();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout).performLongClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Confirming empties the stored list to "[]" at once. The lock keeps advertising, so its
        // row returns without the paired suffix.
        assertEquals("[]", config().getLockListJson());
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && rowName(0).equals("MELRERIA-01"));

        StandInLock own = new StandInLock("C0:FF:EE:00:00:02", "MELRERIA-02", -50);
        // savePairedLock rewrites the list JSON with only this lock. Ann is its first user, and
        // its long press must give the admin-delete notice instead.
        savePairedLock(own, "Ann", 1);
        own.advertise();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && rowName(0).endsWith(main.getString(R.string.paired)));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout).performLongClick();
        assertEquals(main.getString(R.string.alert_admin_delete), message(latestAlert()));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // Accepting that notice does not remove the lock: its address is still in the saved JSON.
        assertTrue(config().getLockListJson().contains(own.address));
    }

    @Test
    public void tappingASavedLockOpensItsHomeAndAnUnknownOneTheRegisterForm() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        lock.advertise();
        openMain();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // An unsaved lock opens ConnectFormActivity with NAME and ADDRESS extras, and the app has
        // already linked to the lock.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(ConnectFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("MELRERIA-01", form.getStringExtra("NAME"));
        assertEquals(ADDRESS, form.getStringExtra("ADDRESS"));
        assertTrue(lock.isLinked());

        // Dropping the link from the lock side brings up the disconnect alert on the main screen.
        // After the lock is saved and the scan button rescans, the same tap opens
        // DeviceHomeActivity.
        lock.dropLink();
        waitFor(() -> !lock.isLinked());
        waitForAlert(main, R.string.disconnect);
        savePairedLock(lock, "Ann", 1);
        main.findViewById(R.id.scan_btn).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null && rowName(0).endsWith(main.getString(R.string.paired)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DeviceHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockThatDoesNotAnswerIn5SecondsGetsTheTimeoutAlert() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        // With answering off the lock never replies. The timer_out alert appears, confirming it
        // empties the list and leaves the lock unlinked, and no next screen is started.
        lock.answering = false;
        lock.advertise();
        openMain();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing());
        assertEquals(main.getString(R.string.timer_out), message(latestAlert()));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(lock.isLinked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
