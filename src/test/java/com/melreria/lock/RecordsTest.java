/*
 * Reaches RecordActivity the way a person would: from a saved lock's home, through the manager
 * button, to the first row of the users list. The unlock records are staged on the StandInLock
 * beforehand by setting its clock and calling unlockWith. row joins a row's name, date, hour and
 * minute into one string to compare.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.DevicesActivity;
import com.melreria.lock.activity.RecordActivity;
import com.melreria.lock.standin.StandInLock;

import org.junit.Test;

import java.util.Calendar;

/**
 * The lock's unlock records, from the first row of the users screen.
 */
public class RecordsTest extends LockTestBase {
    private RecyclerView list;

    private RecordActivity openRecords(StandInLock lock) {
        DeviceHomeActivity home = openHome(lock);
        clickText(home, R.string.manager);
        DevicesActivity users = openNext(DevicesActivity.class);
        RecyclerView userList = users.findViewById(R.id.recyclerview);
        waitFor(() -> userList.findViewHolderForAdapterPosition(0) != null);
        userList.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecordActivity records = openNext(RecordActivity.class);
        list = records.findViewById(R.id.recyclerview);
        return records;
    }

    private String row(int position) {
        android.view.View item = list.findViewHolderForAdapterPosition(position).itemView;
        // Hour and minute are joined with no separator, so one of those two views supplies the
        // colon seen in "19:30".
        return text(item, R.id.tv_name) + " " + text(item, R.id.tv_date) + " " + text(item, R.id.tv_hour) + text(item, R.id.tv_min);
    }

    private static String text(android.view.View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static Calendar at(int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Calendar months are zero-based, so Calendar.DECEMBER is listed as 12. Seconds and
        // milliseconds are left at the current time.
        time.set(2026, month, day, hour, minute);
        return time;
    }

    @Test
    public void recordsShowWhoUnlockedAndWhenNewestFirst() throws InterruptedException {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        byte[] bob = {7, 7, 7, 7, 7, 7};
        lock.addUser("Bob", bob);
        lock.clock = at(Calendar.DECEMBER, 1, 8, 5);
        lock.unlockWith(bob);
        lock.clock = at(Calendar.DECEMBER, 2, 19, 30);
        lock.unlockWith(PHONE_KEY);

        RecordActivity records = openRecords(lock);
        assertEquals("Front door", ((TextView) records.findViewById(R.id.tv_lock_name)).getText().toString());
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // The phone's own unlock on 2 December is listed first, under Ann, the name its key was
        // registered with. Bob's earlier unlock comes second, so the newest record is on top.
        assertEquals("Ann 12/02 19:30", row(0));
        assertEquals("Bob 12/01 08:05", row(1));
        // After the lock's end reply nothing more is asked for or listed.
        Thread.sleep(300);
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void recordsStopAtTheFiftiethIndex() {
        StandInLock lock = new StandInLock(ADDRESS, "MELRERIA-01", -50);
        savePairedLock(lock, "Ann", 1);
        // Fifty-two unlocks are stored, but the list settles at 50 rows.
        for (int i = 0; i < 52; i++) {
            lock.unlockWith(PHONE_KEY);
        }
        openRecords(lock);
        waitFor(() -> list.getAdapter().getItemCount() == 50);
    }
}
