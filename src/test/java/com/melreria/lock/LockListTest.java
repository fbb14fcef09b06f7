/*
 * Checks that MainPresenter keys saved locks by address: updating adds a new lock or replaces the
 * one with the same address, and removing drops it. The scan service started in LockTestBase reads
 * back the same stored list, so each change is checked from both sides.
 */
package com.melreria.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melreria.lock.model.Lock;
import com.melreria.lock.presenter.MainPresenter;

import org.junit.Test;

/**
 * The saved lock list: what the screens write, the scan service reads from the same JSON.
 */
public class LockListTest extends LockTestBase {

    @Test
    public void locksAreAddedReplacedAndRemovedByAddress() {
        MainPresenter presenter = new MainPresenter();
        presenter.updateLock(new Lock("C0:FF:EE:00:00:01", "MELRERIA-01", "Front", 1, -70, true));
        presenter.updateLock(new Lock("C0:FF:EE:00:00:02", "MELRERIA-02", "Back", 1, -70, false));
        Lock changed = presenter.getLockByAddress("C0:FF:EE:00:00:01");
        changed.setNeedAutoUnlock(true);
        // The address already exists, so this replaces the entry instead of adding one, and the
        // list stays at two.
        presenter.updateLock(changed);

        assertEquals(2, presenter.getLockList().size());
        // Reads through the running scan service rather than the presenter, so the change must
        // have reached the stored list they share.
        Lock read = service.get().getLockByAddress("C0:FF:EE:00:00:01");
        assertTrue(read.isNeedAutoUnlock());
        assertEquals("Front", read.getNickName());

        presenter.removeLock(read);
        assertNull(service.get().getLockByAddress("C0:FF:EE:00:00:01"));
        assertEquals("Back", presenter.getLockList().get(0).getNickName());
    }
}
