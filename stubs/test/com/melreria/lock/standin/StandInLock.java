/*
 * Stand-in for the smart lock: a simulated device on Robolectric's Bluetooth shadows, used by the
 * tests and the start command (the app never names it). It advertises, accepts every GATT link
 * the app opens to its address, reads each frame the app writes to fff2 and answers on fff1 from
 * its own state. Frames are told apart by length first (see handle()).
 *
 *   frame (opcode)             reply (hex)
 *   03 exit pair mode          0306
 *   0C power                   0C02 + millivolts (2 bytes)
 *   0D admin mode, key         0D09 admin, 0D0C other user, 0D87 unknown key (binds a pending user)
 *   0E exit admin              0E0A
 *   14 lock position           1412 open, 1413 shut
 *   01 unlock, key             0104 opened, 0187 unknown key
 *   0B lock                    0B03
 *   00 background unlock, key  0003 opened, 0087 unknown key
 *   13 mute alarm              (none)
 *   10 set transmit power      100B set, 1090 no admin session
 *   15 current power           15 + power
 *   12 user at slot            12 + slot + name, 1293 empty slot
 *   0A delete user by name     0A08 deleted, 0A88 no such user
 *   02 pair mode, text         0200 password or name taken, 0280 wrong password, 0288 users full
 *                              (a ...PLZ lock answers only while its pair button window is open)
 *   07 change password         0714 changed, 0790 no admin session, 0784 not pairing
 *   11 unlock record at index  11 + slot month day hour minute, 1193 past the last
 *   0F disconnect              the lock drops the link
 *   (safety mode, unasked)     00A0
 */
package com.melreria.lock.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melreria.lock.cipher.CommandCipher;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.*;

public class StandInLock {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SLOTS = 6;
    private static final int MAX_RECORDS = 100; // the lock keeps its last 100; the app reads 50
    private static final long PAIR_WINDOW_MS = 30_000;

    /** One unlock: the user's slot and the lock's time. */
    public static final class Record {
        public final int slot;
        public final Calendar time;

        Record(int slot, Calendar time) { this.slot = slot; this.time = time; }
    }

    public final String address;
    public final String name;
    public final BluetoothDevice device;
    /** When false a connect gets no answer at all (for the app's connect timeout). */
    public volatile boolean answering = true;
    public String password = "123456";
    public boolean open;
    public int batteryMillivolts = 3300;
    public int txPower = 2;
    public boolean alarm;
    public boolean pairing;
    /** The admin session; a test sets it false to play a lapsed session. */
    public boolean adminMode;
    /** The lock's clock for unlock records; null means now. */
    public Calendar clock;
    /** Unlock records, oldest first. */
    public final List<Record> records = new ArrayList<>();
    /** Users by slot 1-6 (index 0 unused): name and 6-byte key; a name without a key is pending. */
    public final String[] names = new String[SLOTS + 1];
    public final byte[][] keys = new byte[SLOTS + 1][];
    /** The admin's slot (the first user ever registered), 0 when there is none. */
    public int adminSlot;

    private boolean hadUser;
    private int pendingSlot; // name taken in pair mode, waiting for its key in a 0D frame
    private long pairWindowUntil = -1;
    private int rssi;
    private ScanResult lastAdvert;
    private volatile Link link;

    public StandInLock(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (answering) {
                accept(gatt);
            }
        });
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
        Link l = link;
        if (l != null) {
            shadowOf(l.gatt).setRssi(rssi);
        }
    }

    /** Makes the lock seen by later scans and by the scans already running. */
    public synchronized void advertise() {
        // Non-null while Bluetooth is off too: the shadow adapter's "BLE scan always available".
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return; // airplane mode: nothing can see the lock
        }
        // Advertising data: flags (LE general discoverable), then the complete local name.
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = Arrays.copyOf(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09}, 5 + n.length);
        System.arraycopy(n, 0, adv, 5, n.length);
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        // The shadow replays every result it was ever given: drop our older one so later scans
        // see the lock once, with its latest signal.
        Set<ScanResult> kept = ReflectionHelpers.getField(shadow, "scanResults");
        kept.remove(lastAdvert);
        lastAdvert = r;
        shadow.addScanResult(r);
        List<ScanCallback> running = new ArrayList<>();
        for (ShadowBluetoothLeScanner.ScanParams p : shadow.getActiveScans()) {
            boolean match = p.scanFilters().isEmpty();
            for (ScanFilter f : p.scanFilters()) {
                match |= f.matches(r);
            }
            if (match && p.scanCallback() != null) {
                running.add(p.scanCallback());
            }
        }
        post(() -> {
            for (ScanCallback cb : running) {
                if (shadow.getScanCallbacks().contains(cb)) { // not stopped meanwhile
                    cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
                }
            }
        });
    }

    /** Opens the pairing window of a lock whose name ends in PLZ, for 30 s of SystemClock. */
    public synchronized void pressPairButton() {
        pairWindowUntil = SystemClock.uptimeMillis() + PAIR_WINDOW_MS;
    }

    public synchronized void reportSafetyMode() {
        alarm = true;
        Link l = link;
        if (l != null) {
            l.reply(0x00, 0xA0);
        }
    }

    public void dropLink() {
        Link l = link;
        if (l != null) {
            shadowOf(l.gatt).notifyDisconnection(address);
        }
    }

    public boolean isLinked() { return link != null; }

    /** A user unlocking by another phone: the path of the 01 frame, without a link. */
    public synchronized boolean unlockWith(byte[] key) {
        return unlock(key);
    }

    /** Test setup: registers a user directly; returns the slot, or 0 when all six are taken. */
    public synchronized int addUser(String userName, byte[] key) {
        int slot = freeSlot();
        if (slot != 0) {
            names[slot] = userName;
            bindKey(slot, key);
        }
        return slot;
    }

    // Runs inside the app's connectGatt: offers the lock's service and taps the app's callback.
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = characteristic(service, READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic write = characteristic(service, WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(read);
        sg.allowCharacteristicNotification(write);
        sg.setRssi(rssi);
        sg.setGattCallback(new Link(gatt, sg.getGattCallback(), read));
        // Posted: called here it would report CONNECTED before connectGatt returns.
        post(() -> {
            if (!sg.isClosed()) {
                sg.notifyConnection(address);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int props) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
        return c;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // One frame written by the app. Writes may come from any thread, hence synchronized.
    private synchronized void handle(Link l, byte[] f) {
        if (f == null || f.length < 2) {
            return;
        }
        if (f[0] == 0x0A) { // delete by name: never ciphered, whatever its length
            String who = text(f).trim();
            for (int s = 1; s <= SLOTS; s++) {
                if (names[s] != null && names[s].trim().equals(who)) {
                    clearSlot(s);
                    l.reply(0x0A, 0x08);
                    return;
                }
            }
            l.reply(0x0A, 0x88);
        } else if (f.length == 13) {
            CommandCipher.encryptAt(f, new int[]{1, 2, 4, 6});
            CommandCipher.encodeRange(f, 0, 8);
            keyFrame(l, f[0], Arrays.copyOfRange(f, 2, 8));
        } else if (f.length == 17 && f[0] == 0x02) {
            CommandCipher.encryptAt(f, new int[]{1, 2, 4, 6, 8, 9});
            CommandCipher.encodeRange(f, 11, 12);
            pairFrame(l, text(f));
        } else if (f.length == 17 && f[0] == 0x07) {
            CommandCipher.encryptAt(f, new int[]{1, 2, 4, 6, 8, 9});
            boolean checked = pairing;
            endPairing(); // a change request uses up the password check, whatever its answer
            if (!adminMode) {
                l.reply(0x07, 0x90);
            } else if (!checked) {
                l.reply(0x07, 0x84);
            } else {
                password = text(f);
                l.reply(0x07, 0x14);
            }
        } else if (f.length == 4 || f.length == 5) {
            plainFrame(l, f[0], f.length == 5 ? f[2] & 0xFF : 0);
        }
    }

    private void keyFrame(Link l, int op, byte[] key) {
        if (op == 0x0D) {
            int slot = slotOf(key);
            if (pendingSlot != 0) {
                if (slot == 0) {
                    bindKey(pendingSlot, key);
                    slot = pendingSlot;
                } else {
                    clearSlot(pendingSlot); // this phone is a user already and stays as it was
                }
                pendingSlot = 0;
                endPairing();
            }
            adminMode = slot != 0 && slot == adminSlot;
            l.reply(0x0D, slot == 0 ? 0x87 : adminMode ? 0x09 : 0x0C);
        } else if (op == 0x01) {
            l.reply(0x01, unlock(key) ? 0x04 : 0x87);
        } else if (op == 0x00) {
            l.reply(0x00, unlock(key) ? 0x03 : 0x87);
        }
    }

    private void pairFrame(Link l, String payload) {
        if (name.endsWith("PLZ") && SystemClock.uptimeMillis() > pairWindowUntil) {
            return; // its pair button was not pressed lately: no answer at all
        }
        if (payload.equals(password)) {
            if (pendingSlot != 0) {
                clearSlot(pendingSlot); // a restart forgets a name that never got its key
            }
            pairing = true;
            l.reply(0x02, 0x00);
        } else if (!pairing) {
            l.reply(0x02, 0x80);
        } else {
            int slot = pendingSlot != 0 ? pendingSlot : freeSlot(); // a resent name keeps its slot
            if (slot == 0) {
                l.reply(0x02, 0x88);
            } else {
                names[slot] = payload;
                pendingSlot = slot;
                l.reply(0x02, 0x00);
            }
        }
    }

    private void plainFrame(Link l, int op, int arg) {
        switch (op) {
            case 0x03: endPairing(); l.reply(0x03, 0x06); break;
            case 0x0C: l.reply(0x0C, 0x02, batteryMillivolts >> 8, batteryMillivolts); break;
            case 0x0E: adminMode = false; l.reply(0x0E, 0x0A); break;
            case 0x14: l.reply(0x14, open ? 0x12 : 0x13); break;
            case 0x0B: open = false; l.reply(0x0B, 0x03); break;
            case 0x13: alarm = false; break;
            case 0x10:
                txPower = adminMode ? arg : txPower;
                l.reply(0x10, adminMode ? 0x0B : 0x90);
                break;
            case 0x15: l.reply(0x15, txPower); break;
            case 0x12:
                if (arg < 1 || arg > SLOTS || names[arg] == null) {
                    l.reply(0x12, 0x93);
                } else {
                    byte[] n = names[arg].getBytes(StandardCharsets.UTF_8);
                    byte[] v = Arrays.copyOf(new byte[]{0x12, (byte) arg}, 2 + n.length);
                    System.arraycopy(n, 0, v, 2, n.length);
                    l.send(v);
                }
                break;
            case 0x11:
                if (arg < 1 || arg > records.size()) {
                    l.reply(0x11, 0x93);
                } else {
                    Calendar t = records.get(arg - 1).time;
                    l.reply(0x11, records.get(arg - 1).slot, t.get(Calendar.MONTH) + 1,
                            t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
                }
                break;
            case 0x0F:
                // Posted: a real drop comes later, not inside the app's own write call.
                post(() -> shadowOf(l.gatt).notifyDisconnection(address));
                break;
            default:
                break; // unknown frames get no reply
        }
    }

    private boolean unlock(byte[] key) {
        int slot = slotOf(key);
        if (slot == 0) {
            return false;
        }
        open = true;
        records.add(new Record(slot, clock == null ? Calendar.getInstance() : (Calendar) clock.clone()));
        if (records.size() > MAX_RECORDS) {
            records.remove(0);
        }
        return true;
    }

    private static String text(byte[] f) {
        return new String(f, 2, Math.min(f[1] & 0xFF, f.length - 2), StandardCharsets.UTF_8);
    }

    private void bindKey(int slot, byte[] key) {
        keys[slot] = Arrays.copyOf(key, 6);
        if (!hadUser) { // the first user ever registered is the admin
            hadUser = true;
            adminSlot = slot;
        }
    }

    private void clearSlot(int slot) {
        names[slot] = null;
        keys[slot] = null;
        adminSlot = slot == adminSlot ? 0 : adminSlot;
        pendingSlot = slot == pendingSlot ? 0 : pendingSlot;
    }

    private void endPairing() {
        pairing = false;
        pairWindowUntil = -1;
    }

    private int freeSlot() {
        for (int s = 1; s <= SLOTS; s++) {
            if (names[s] == null) {
                return s;
            }
        }
        return 0;
    }

    private int slotOf(byte[] key) {
        byte[] k = Arrays.copyOf(key, 6);
        for (int s = 1; s <= SLOTS; s++) {
            if (Arrays.equals(keys[s], k)) {
                return s;
            }
        }
        return 0;
    }

    // The tap on one GATT link: forwards every callback to the app's own and reads its writes.
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notifier;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notifier) {
            this.gatt = gatt;
            this.app = app;
            this.notifier = notifier;
        }

        void reply(int... bytes) {
            byte[] v = new byte[bytes.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = (byte) bytes[i];
            }
            send(v);
        }

        // The shadow has no notify: call the app's callback here (it posts to the main looper).
        void send(byte[] v) {
            notifier.setValue(v);
            app.onCharacteristicChanged(gatt, notifier, v);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? null : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid())) {
                handle(this, frame);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                link = this;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        // Everything else passes straight through, each overload to its own.
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { app.onPhyUpdate(g, tx, rx, s); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { app.onPhyRead(g, tx, rx, s); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) {
            app.onCharacteristicRead(g, c, v, s);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            app.onCharacteristicChanged(g, c, v);
        }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            app.onDescriptorRead(g, d, s);
        }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) {
            app.onDescriptorRead(g, d, s, v);
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            app.onDescriptorWrite(g, d, s);
        }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { app.onReliableWriteCompleted(g, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { app.onReadRemoteRssi(g, r, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { app.onMtuChanged(g, mtu, s); }
        @Override public void onConnectionUpdated(BluetoothGatt g, int i, int l, int t, int s) {
            app.onConnectionUpdated(g, i, l, t, s);
        }
        @Override public void onServiceChanged(BluetoothGatt g) { app.onServiceChanged(g); }
        @Override public void onSubrateChange(BluetoothGatt g, int f, int p, int l, int c, int s) {
            app.onSubrateChange(g, f, p, l, c, s);
        }
    }
}
