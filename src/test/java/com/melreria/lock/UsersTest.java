package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.grasea.grandroid.ble.GrandroidBle;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.DevicesActivity;
import com.melreria.lock.adapter.PairedDevicesRecyclerAdapter;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;

/**
 * The lock's users, its transmit power and its password, from the admin's manager button.
 */
public class UsersTest extends LockTestBase {
    private StandInLock lock;
    private DevicesActivity users;
    private RecyclerView list;

    private void openUsers() {
        lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        lock.addUser("Bob", new byte[]{7, 7, 7, 7, 7, 7});
        DeviceHomeActivity home = openHome(lock);
        clickText(home, R.string.manager);
        users = openNext(DevicesActivity.class);
        list = users.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
    }

    private TextView rowName(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_name);
    }

    @Test
    public void usersLoadFromTheLockAndOneCanBeDeletedInEditMode() {
        openUsers();
        assertEquals("Ann", rowName(0).getText().toString());
        // Ann's row, the phone's own user, is red. The rebinds below check that a recycled holder
        // bound to Bob turns black, then bind row 0 back before edit mode.
        assertEquals(users.getColor(R.color.red), rowName(0).getCurrentTextColor());
        assertEquals("Bob", rowName(1).getText().toString());
        // The first row's holder, recycled for another row, is drawn as that row.
        PairedDevicesRecyclerAdapter.ViewHolder first = (PairedDevicesRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        ((PairedDevicesRecyclerAdapter) list.getAdapter()).onBindViewHolder(first, 1);
        assertEquals(users.getColor(R.color.black), first.itemView.<TextView>findViewById(R.id.tv_name).getCurrentTextColor());
        ((PairedDevicesRecyclerAdapter) list.getAdapter()).onBindViewHolder(first, 0);

        clickText(users, R.string.edit);
        View delete = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // In edit mode the delete icon shows on Bob's row but stays gone on Ann's, so only Bob can
        // be deleted here.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_delete).getVisibility());
        delete.performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Bob was added after Ann, and his slot 2 on the lock is now empty.
        assertNull(lock.names[2]);
    }

    @Test
    public void aUserIsDeletedThroughTheLinkedDeviceWhenTheLookupByAddressFails() {
        openUsers();
        // Clearing the library's controllers leaves the lookup by address with nothing to find.
        // The delete must still reach the lock through the linked device, with the same result.
        GrandroidBle.getInstance().getControllers().clear();
        clickText(users, R.string.edit);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_delete).performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNull(lock.names[2]);
    }

    @Test
    public void transmitPowerIsSentHighToLow() {
        openUsers();
        ((RadioButton) users.findViewById(R.id.rb_l)).setChecked(true);
        users.findViewById(R.id.btn_setup).performClick();
        waitForAlert(users, R.string.success);
        // The low button sends 0, and the medium button below sends 1. Once adminMode is off, the
        // high setting is refused: power_set_fail shows and the lock keeps 1.
        assertEquals(0, lock.txPower);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        ((RadioButton) users.findViewById(R.id.rb_m)).setChecked(true);
        users.findViewById(R.id.btn_setup).performClick();
        waitFor(() -> lock.txPower == 1);

        lock.adminMode = false;
        ((RadioButton) users.findViewById(R.id.rb_h)).setChecked(true);
        users.findViewById(R.id.btn_setup).performClick();
        waitForAlert(users, R.string.power_set_fail);
        assertEquals(1, lock.txPower);
    }

    private void changePassword(String oldPassword, String newPassword) {
        // Opens the change-password dialog, fills its old and new fields and accepts it. Callers
        // then wait for the alert the lock's reply brings.
        users.findViewById(R.id.layout_change_pw).performClick();
        idle();
        ((EditText) latestAlert().findViewById(R.id.et_old_password)).setText(oldPassword);
        ((EditText) latestAlert().findViewById(R.id.et_new_password)).setText(newPassword);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theAdminChangesThePasswordWithTheOldOne() {
        openUsers();
        changePassword(lock.password, "2468");
        waitForAlert(users, R.string.pw_change_ok);
        assertEquals("2468", lock.password);

        // With adminMode off, even the right old password gets pw_change_not_admin and the
        // password stays 2468. A wrong old password gets old_pw_wrong.
        lock.adminMode = false;
        changePassword("2468", "3579");
        waitForAlert(users, R.string.pw_change_not_admin);
        assertEquals("2468", lock.password);

        changePassword("1111", "3579");
        waitForAlert(users, R.string.old_pw_wrong);

        // A code the app has no text for is shown as the number the lock sent.
        BleProtocol.getInstance().onReceiveData(new byte[]{0x07, (byte) 0xA5}, BleProtocol.rUUID);
        // Feeds the protocol a reply directly. The expected text is error_code plus 0xA5 joined as
        // a string, which prints the decimal 165, so the message reads as error_code followed by
        // 165.
        waitFor(() -> (users.getString(R.string.error_code) + 0xA5).equals(message(latestAlert())));
    }
}
