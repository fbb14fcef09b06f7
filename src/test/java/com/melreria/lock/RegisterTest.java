/*
 * Tests ConnectFormActivity, reached by tapping an unsaved StandInLock on the main screen.
 * fillAndConfirm enters name, password and nickname, ticks the check layout, taps register and
 * accepts the dialog that follows. The tests then read the lock's user slots, the saved config and
 * the next started screen. They cover success, the form's checks, a drop after pause and resume, a
 * wrong password, a full lock, and a PLZ lock that waits for its pairing button.
 */
package com.melreria.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melreria.lock.activity.ConnectFormActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;

/**
 * Registering this phone with a lock through the form.
 */
public class RegisterTest extends LockTestBase {
    private ConnectFormActivity form;

    private void openForm(StandInLock lock) {
        tapLockOnMain(lock);
        form = openNext(ConnectFormActivity.class);
    }

    private void fill(int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private void tapRegister() {
        form.findViewById(R.id.btn_connect).performClick();
        idle();
    }

    private void fillAndConfirm(String name, String password) {
        fill(R.id.et_device_name, name);
        fill(R.id.et_password, password);
        fill(R.id.et_nick_name, "Front door");
        // This tap sets the tick the form requires. Without it, register only shows the select
        // alert, as the validation test shows.
        form.findViewById(R.id.layout_check).performClick();
        idle();
        tapRegister();
        // Register opens a dialog, and the flow goes on only after its positive button.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void registeringSavesTheLockAndOpensItsHome() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        openForm(lock);
        assertEquals("MELRERIA-01", ((TextView) form.findViewById(R.id.tv_lock_name)).getText().toString());
        fillAndConfirm("Ann", lock.password);

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DeviceHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
        // On a fresh lock Ann lands in slot 1. That slot's key must equal the phone key stored in
        // config as Base64.
        assertEquals("Ann", lock.names[1]);
        assertArrayEquals(Base64.decode(config().getSavedMacAddress(), Base64.DEFAULT), lock.keys[1]);
        assertEquals(ADDRESS, config().getCurrentLock().getAddress());
        // The saved current lock is marked admin and has lock type 1, against 0 for the PLZ lock
        // in the last test.
        assertTrue(config().getCurrentLock().isAdmin());
        assertEquals(1, config().getCurrentLock().getLockType());
        assertTrue(config().getLockListJson().contains("Front door"));
    }

    @Test
    public void theFormChecksTheTickTheNameAndThePassword() {
        openForm(new StandInLock(ADDRESS, "MELRERIA-01", -50));
        tapRegister();
        assertEquals(form.getString(R.string.alert_check_select), message(latestAlert()));

        form.findViewById(R.id.layout_check).performClick();
        idle();
        fill(R.id.et_device_name, "   ");
        fill(R.id.et_password, "123456");
        tapRegister();
        assertEquals(form.getString(R.string.alert_name_empty), message(latestAlert()));

        fill(R.id.et_device_name, "Ann");
        fill(R.id.et_password, "");
        tapRegister();
        assertEquals(form.getString(R.string.alert_pwe_empty), message(latestAlert()));
    }

    @Test
    public void aDropAfterTheFormWasLeftAndResumedShowsTheDisconnectAlert() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        openForm(lock);
        // The form is paused and resumed before the drop, so the disconnect alert must still reach
        // it after resume. Accepting the alert closes the form.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        lock.dropLink();
        waitForAlert(form, R.string.disconnect);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aWrongPasswordIsShownAndNothingIsSaved() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        openForm(lock);
        fillAndConfirm("Ann", "999999");
        waitFor(() -> latestAlert() != null && form.getString(R.string.password_or_user_name_error).equals(message(latestAlert())));
        assertNull(lock.names[1]);
        // After a wrong password nothing is stored: the list JSON stays null, not even an empty
        // list.
        assertNull(config().getLockListJson());
    }

    @Test
    public void aFullLockGetsTheUsersFullNotice() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        // Six users fill the lock, so Ann's request gets the full notice. Accepting it closes the
        // form, and nothing is saved.
        for (int i = 1; i <= 6; i++) {
            lock.addUser("User " + i, new byte[]{(byte) i, 0, 0, 0, 0, 0});
        }
        openForm(lock);
        fillAndConfirm("Ann", lock.password);
        waitFor(() -> latestAlert() != null && form.getString(R.string.connect_lock_user_full).equals(message(latestAlert())));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertNull(config().getLockListJson());
    }

    @Test
    public void aPlzLockRegistersOnlyOnceItsPairingButtonIsPressed() throws InterruptedException {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-PLZ", -50);
        openForm(lock);
        fill(R.id.et_device_name, "Ann");
        fill(R.id.et_password, lock.password);
        form.findViewById(R.id.layout_check).performClick();
        idle();
        tapRegister();
        String notice = form.getString(R.string.alert_pairing_notice);
        // The notice has a %d placeholder, so only the text before it is compared.
        assertTrue(message(latestAlert()).startsWith(notice.substring(0, notice.indexOf("%d"))));
        // For 2.5 seconds without the pairing press, slot 1 stays empty and the form stays open.
        // pressPairButton then lets registration finish and saves the lock with type 0.
        Thread.sleep(2500);
        idle();
        assertNull(lock.names[1]);
        assertFalse(form.isFinishing());

        lock.pressPairButton();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DeviceHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", lock.names[1]);
        assertEquals(0, config().getCurrentLock().getLockType());
    }
}
