/*
 * Builds and sends command frames to a BLE lock over one GATT service, and forwards data the lock
 * sends back. Each command builds a short byte array with its own leading command byte and may
 * pass it through CommandCipher. It then writes the array to the wUUID characteristic, found
 * through GrandroidBle by the stored MAC. If that lookup-and-send chain throws, many commands
 * resend the frame through the BleDevice stored with setBleDevice. init or the MAC constructor
 * must set deviceAddress before any command can reach the lock. Incoming data enters through
 * onReceiveData, and connection changes are announced through setIsConnected.
 */
package com.melreria.lock.ble;

import com.melreria.lock.Logger;
import com.melreria.lock.cipher.CommandCipher;
import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.ble.annotations.OnBleDataReceive;
import com.grasea.grandroid.ble.controller.BleDevice;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

/**
 * One shared instance is reached through getInstance, but the public constructor can also create
 * separately bound instances; received data is still routed through the shared instance's
 * listener.
 */
public class BleProtocol {

    /**
     * Receives each raw payload together with the UUID of the characteristic it arrived on.
     */
    public interface OnReceiveDataListener {
        void onReceiveData(byte[] data, String readUUID);
    }
    private OnReceiveDataListener onReceiveDataListener;

    /**
     * Called with the new state on every setIsConnected call, even when the value did not change.
     */
    public interface OnConnectionChangeListener{
        void onConnectionChange(boolean isConnected);
    }

    private OnConnectionChangeListener onConnectionChangeListener;

    /**
     * These are 16-bit Bluetooth identifiers written in the standard base-UUID form; commands are
     * written to wUUID, while onReceiveData is registered for both rUUID and wUUID.
     */
    public static final String serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String rUUID 	= "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String wUUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * Created lazily on the first getInstance call.
     */
    private static BleProtocol instance;
    /**
     * MAC used by every GrandroidBle.with lookup; null until init or the MAC constructor sets it,
     * so commands sent earlier fall into their catch paths or throw.
     */
    private String deviceAddress;
    private boolean isConnected;
    /**
     * Changed only through setCurrentRssi; readRssi does not write it.
     */
    private int currentRssi;


    /**
     * Private, so the no-argument instance comes only from getInstance and has no address until
     * init runs.
     */
    private BleProtocol(){

    }

    public static BleProtocol getInstance() {

        if (instance == null) {
            instance = new BleProtocol();
        }
        return instance;
    }


    /**
     * Library callback for data from either characteristic. The payload is logged as uppercase hex
     * and handed to the listener of getInstance(), not of this object, so a listener set on a
     * separately constructed instance is not called here.
     */
    @OnBleDataReceive(serviceUUID = BleProtocol.serviceUUID, characteristicUUIDs = {BleProtocol.rUUID, BleProtocol.wUUID})
    public void onReceiveData(byte[] value, String fromWhatCharacteristicUUID) {
        Logger.logError("fromWhatCharacteristicUUID=" + fromWhatCharacteristicUUID + "  " + bytesToHex(value));
        if (getInstance().getOnReceiveDataListener() != null) {
            getInstance().getOnReceiveDataListener().onReceiveData(value,fromWhatCharacteristicUUID);
        }
    }


    /**
     * Creates an instance outside the singleton and binds it to the given MAC in GrandroidBle.
     */
    public BleProtocol(String mac) {
        this.deviceAddress = mac;
        GrandroidBle.getInstance().bind(mac, this);
    }

    /**
     * Applies the same address assignment and GrandroidBle binding as the MAC constructor to an
     * already existing object.
     */
    public void init(String mac) {
        this.deviceAddress = mac;
        GrandroidBle.getInstance().bind(mac, this);
    }

    /**
     * Fallback target for sends when the address-based chain throws; set only through
     * setBleDevice.
     */
    private BleDevice bleDevice;

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Adds 0x100 so every byte gives three hex digits, then drops the first; for example 0x0A
     * becomes 266, "10a", then "0a". The output is lowercase, with a space after every byte,
     * including the last.
     */
    public static  String byte2Hex(byte[] bytes) {

        String stmp = "";
        for (int n = 0; n < bytes.length; n++) {
            stmp = stmp + Integer.toString((bytes[n] & 0xff) + 0x100, 16).substring(1);
            stmp = stmp + " ";
        }
        return stmp;
    }

    /**
     * Splits each byte into its high and low nibble and looks both up in hexArray; for example
     * 0x0A gives "0A". The output is uppercase with no separators, and an empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Accepts at most ten characters, each with a code from 48 to 57, i.e. the ASCII digits; an
     * empty string passes.
     */
    private boolean checkPW(String pw) {
        int pwdLength = pw.length();
        if (pwdLength > 10)
            return false;
        for (int i = 0; i < pwdLength; i++) {
            byte num = (byte) pw.charAt(i);
            if (num < 48 || num > 57)
            {
                return false;
            }
        }
        return true;
    }

    public void setOnReceiveDataListener(OnReceiveDataListener listener){
        this.onReceiveDataListener =listener;


    }

    public void setOnConnectionChangeListener(OnConnectionChangeListener listener){
        this.onConnectionChangeListener =listener;

    }

    /**
     * Looks the device up by address on every call, unlike getBleDevice, which returns the object
     * stored by setBleDevice.
     */
    public BleDevice getDevice() {
        return GrandroidBle.with(deviceAddress);
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice device) {

        this.bleDevice = device;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isConnected() {
        return isConnected;
    }



    /**
     * Stores the flag and then notifies the connection listener if one is set.
     */
    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
        if (onConnectionChangeListener!=null){
            onConnectionChangeListener.onConnectionChange(isConnected);
        }

    }

    /**
     * Returns the library's answer to the RSSI read request, or false if any step of the lookup
     * chain throws NullPointerException.
     */
    public synchronized boolean readRssi() {

        try {
            return GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID).readRssi();
        }catch (NullPointerException e){
            return false ;
        }
    }


    /**
     * set device receive rssi
     */
    public void setCurrentRssi(int rssi) {
        this.currentRssi = rssi;
    }

    public int getCurrentRssi() {
        return currentRssi;
    }
    public OnConnectionChangeListener getOnConnectionChangeListener() {
        return onConnectionChangeListener;
    }



    public OnReceiveDataListener getOnReceiveDataListener() {
        return onReceiveDataListener;
    }

    /**
     * Change password
     */
    public synchronized void changePassword( String newNumberPassword){

        // A password that fails checkPW is dropped without sending anything or reporting it to the
        // caller.
        if(!checkPW(newNumberPassword))
        {
            return;
        }
        int newLength = newNumberPassword.length();
        // Frame layout: byte 0 is the command, byte 1 the digit count, bytes 2 to 11 the digits as
        // ASCII padded with zeros, and bytes 12 to 16 the local month, day, hour, minute and
        // second.
        byte[] passwordFrame = new byte[17];

        Calendar c = Calendar.getInstance();

        passwordFrame[0] = 0x07;

        // 輸入密碼的長度
        passwordFrame[1] = (byte) newLength;

        // Example: for "1234", bytes 2 to 5 are 0x31 to 0x34 and bytes 6 to 11 are zero.
        for (int i = 0; i < 10; i++) {
            if (i < newLength)
                passwordFrame[i + 2] = (byte) newNumberPassword.charAt(i);
            else
                passwordFrame[i + 2] = 0x00;
        }

        // Calendar.MONTH is zero-based, so January goes out as 0.
        passwordFrame[12] = (byte) c.get(Calendar.MONTH);

        passwordFrame[13] = (byte) c.get(Calendar.DAY_OF_MONTH);
        passwordFrame[14] = (byte) c.get(Calendar.HOUR_OF_DAY);
        passwordFrame[15] = (byte) c.get(Calendar.MINUTE);
        passwordFrame[16] = (byte) c.get(Calendar.SECOND);
        // These indexes are handed to CommandCipher.encryptAt together with the frame, and that
        // same array is what gets sent.
        int[] positions = new int[]{1, 2, 4, 6, 8, 9};
       CommandCipher.encryptAt(passwordFrame, positions);
        try{
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(passwordFrame);
        } catch ( Exception  e){
            // On any exception, the same frame is resent through the stored BleDevice if one was
            // set, and the exception is logged either way.
            if(getBleDevice()!=null){

                getBleDevice().send(serviceUUID,wUUID,passwordFrame);
            }
            Logger.logException(e);

        }
    }

    /**
     * Delete User
     */
    synchronized public boolean deleteUser(byte[] name) {
        // The frame is 0x0A, the name length, then the raw name bytes, so its size follows the
        // name.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] header = new byte[2];
        header[0] = 0x0A;
        // The count is cut to its low byte, so a 300-byte name would be announced as 44.
        header[1] = (byte) name.length;
        try {

            o.write(header);

            o.write(name);
            byte[] delete = o.toByteArray();
            return GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(delete);

        }catch (Exception e){
            // The fallback resends whatever had been written to the stream before the failure. The
            // method still returns false even if that send succeeds.
            if(getBleDevice()!=null) {

                getBleDevice().send(serviceUUID, wUUID, o.toByteArray());
            }
            Logger.logException(e);
        }
        return false ;
    }

    public synchronized void detectLockStatus() {
        // Fixed four-byte frame. Only NullPointerException triggers the fallback, so any other
        // failure propagates to the caller.
        byte[] cmd = { 0x14, 0x02, 0x12, 0x34 };
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(cmd);

        } catch (NullPointerException e) {
            if(getBleDevice()!=null) {
                getBleDevice().send(serviceUUID, wUUID, cmd);
            }
            Logger.logException(e);
        }
    }

    public synchronized void disconnectLock() {
        byte[] cmd = { 0x0F, 0x02, 0x00, 0x00 };
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(cmd);

        } catch (NullPointerException e) {
            // A failure in the fallback send is swallowed without logging.
            try {
                if(getBleDevice()!=null) {
                    getBleDevice().send(serviceUUID, wUUID,
                            new byte[] { 0x0F, 0x02, 0x00, 0x00 });
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * Enter Admin Mode
     */
    public synchronized void enterAdminMode(byte[] password) {
        // 13-byte frame: the command byte and 0x06, then the password from index 2, with unused
        // tail bytes left zero. A password longer than 11 bytes overruns the array and throws
        // before the try is reached.
        byte[] adminPassword = new byte[13];
        adminPassword[0] = 0x0D; // enter admin mode
        adminPassword[1] = 0x06;
        for (int i = 0; i < password.length; i++) {
            adminPassword[i + 2] = password[i];
        }
        // encodeRange over 0 to 8 runs before encryptAt at indexes 1, 2, 4 and 6; unLock and
        // unLockBackground prepare their frames with the same two steps in the same order.
        CommandCipher.encodeRange(adminPassword, 0, 8);
        int[] positions = new int[]{1, 2, 4, 6};
       CommandCipher.encryptAt(adminPassword, positions);
        Logger.logDebug("encrypted result ready, length=" + adminPassword.length);
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(
                            wUUID)
                    .send(adminPassword);

        } catch (Exception e) {
            if(getBleDevice()!=null) {
                getBleDevice().send(serviceUUID, wUUID, adminPassword);
            }
            Logger.logException(e);
        }
    }


    public synchronized void enterPairAccMode() {
        // Fixed frame, sent through the address chain, with a fallback on any exception.
        byte[] cmd = { 0x04, 0x02, (byte) 0xF1, (byte) 0x89 };
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(
                            wUUID)
                    .send(cmd);

        } catch (Exception e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,cmd);
            }
            Logger.logException(e);
        }
    }
    /**
     * Enter Pair Mode(for App)
     */
    public synchronized void enterPairMode(byte[] name) {
        // 17-byte frame with the name length at index 1 and the name from index 2; names over 15
        // bytes overrun the array and throw before the try.
        byte[] key = new byte[17];
        key[0] = 0x02;

        // Name Length
        key[1] = (byte) name.length;

        for (int i = 0; i < name.length; i++) {
            key[i + 2] = name[i];
        }

        // Only indexes 11 to 12 go through encodeRange here. encryptAt then uses the same six
        // indexes as changePassword.
        CommandCipher.encodeRange(key, 11, 12);

        int[] positions = new int[]{1, 2, 4, 6, 8, 9};
       CommandCipher.encryptAt(key, positions);

        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID).getChannel(wUUID)
                    .send(key);

        } catch (Exception e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,key);
            }
            Logger.logException(e);
        }
    }


    /**
     * Exit Admin Mode
     */
    public synchronized void exitAdminMode() {
        byte[] key = new byte[4];
        key[0] = 0x0E; // exit admin mode
        key[1] = 0x02;
        key[2] = 0x23;
        key[3] = 0x45;
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(
                            wUUID)
                    .send(key);

        } catch (NullPointerException e) {
            // The fallback runs, but this catch does not log the exception.
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,key);
            }

        }
    }

    /**
     * Exit Pair Mode
     */
    public synchronized void exitPairMode() {
        // Waits 300 ms while holding this object's monitor, so other synchronized commands on it
        // wait too. An interrupt only prints a stack trace, and the frame is still sent.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] key = new byte[4];
        key[0] = 0x03;
        key[1] = 0x02;
        key[2] = 0x33;
        key[3] = 0x44;
        try {

            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(key);


        } catch (NullPointerException e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,key);
            }
            Logger.logException(e);
        }
    }

    /**
     * get Current Tx power
     */
    public synchronized void getCurrentTxPower() {
        // Fixed four-byte request. The method returns nothing and reports a failed send only
        // through the log.
        byte[] key = new byte[4];
        key[0] = 0x15; // current power
        key[1] = 0x02;
        key[2] = 0x56;
        key[3] = 0x78;
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID).send(key);
        } catch (NullPointerException e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,key);
            }
            Logger.logException(e);
        }
    }


    /**
     * Load Users
     */
    public synchronized void loadUsers(int index) {
        byte[] loadUser = new byte[5];
        loadUser[0] = 0x12;
        loadUser[1] = 0x03;
        // The index is cut to its low byte, so 256 is sent as 0 and -1 as 0xFF.
        loadUser[2] = (byte) index;
        loadUser[3] = 0x01;
        loadUser[4] = 0x23;
        try {
            GrandroidBle.with(deviceAddress)
                    .findService(serviceUUID).getChannels();
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(loadUser);
        } catch (NullPointerException e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,loadUser);
            }
            Logger.logException(e);
        }

    }

    /**
     * lock
     */
    synchronized public boolean lock() {
        byte[] lock = new byte[4];
        lock[0] = 0x0B;
        lock[1] = 0x02;
        lock[2] = 0x34;
        lock[3] = 0x56;
        try {

            // Returns the library's send result. After a NullPointerException it may resend
            // through the stored device but reports false.
            return GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(lock);
        } catch (NullPointerException e) {
            if(getBleDevice()!=null) {

                getBleDevice().send(serviceUUID, wUUID, lock);
            }
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Mute alarm
     */
    synchronized public boolean muteAlarm() {
        // Same 300 ms pause as exitPairMode, also taken while holding the monitor.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This frame is sent only through the stored BleDevice; if none was set, the resulting
        // NullPointerException is caught and false is returned.
        byte[] cmd ={ 0x13, 0x02, 0x45, 0x67 };
        try {

            // alarm mute
            return getBleDevice().send(serviceUUID,wUUID,cmd);
        } catch (NullPointerException e) {
            Logger.logException(e);
            return false ;
        }
    }

    /**
     * Retrieve power and alarm status
     */
    public synchronized boolean readPowerStatus() {
        // No fallback here: a NullPointerException in the lookup chain is logged and false is
        // returned.
        byte[] cmd = { 0x0C, 0x02, 0x78, (byte) 0x90 };
        try {
            return GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(cmd);
        } catch (NullPointerException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     *  unlock
     *
     */
    public synchronized void unLock(byte[] key) {
        // Same 13-byte layout as enterAdminMode: the key starts at index 2, and keys over 11 bytes
        // overrun the array before the try.
        byte[] unlockFrame = new byte[13];
        unlockFrame[0] = 0x01;
        unlockFrame[1] = 0x06;

        for (int i = 0; i < key.length; i++) {
            unlockFrame[i + 2] = key[i];
        }
        CommandCipher.encodeRange(unlockFrame, 0, 8);
        int[] positions = new int[]{1,2, 4,6};
        CommandCipher.encryptAt(unlockFrame, positions);

        try {
            // Only the frame length is logged, not its bytes.
            Logger.logDebug("encrypted result ready, length=" + unlockFrame.length);
            GrandroidBle.with(deviceAddress).findService(serviceUUID)
                    .getChannel(wUUID)
                    .send(unlockFrame);

        } catch (Exception e) {
            if(getBleDevice()!=null) {
                getBleDevice().send(serviceUUID, wUUID, unlockFrame);
            }
            Logger.logException(e);
        }
    }

    /**
     * background unlock, without a fallback device
     */
    synchronized public boolean unLockBackground(byte[] key) {

        // Differs from unLock in four ways: the 300 ms pause, leading byte 0x00 instead of 0x01,
        // no fallback device, and returning the send result.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] unlockFrame = new byte[13];
        unlockFrame[0] = 0x00;
        unlockFrame[1] = 0x06;


        for (int i = 0; i < key.length; i++) {
            unlockFrame[i + 2] = key[i];
        }
        CommandCipher.encodeRange(unlockFrame, 0, 8);
        int[] positions = new int[]{1,2,4,6};
       CommandCipher.encryptAt(unlockFrame, positions);


        try {
            boolean result = GrandroidBle.with(deviceAddress).findService(serviceUUID).getChannel(wUUID).send(unlockFrame);
            Logger.logError("background unlock success?" + result);
            return result;


        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;

    }

    /**
     * SET BLE Tx POWER
     */
    public synchronized void setBleTxPower(int power) {


        byte[] cmd = new byte[5];
        cmd[0] = 0x10;
        cmd[1] = 0x03;
        // Power is cut to its low byte, so 260 is sent as 4.
        cmd[2] = (byte) power;
        cmd[3] = 0x56;
        cmd[4] = 0x78;
        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID).getChannel(wUUID).send(cmd);
        } catch (NullPointerException e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,cmd);
            }
            Logger.logException(e);
        }
    }


    /**
     * read unlock Logs
     * @param index
     */
    public synchronized void loadUnlockLog(int index) {
        Logger.logError("loadUnlockLog " + index);

        // Indexes above 50 are ignored. Negative values pass the check and are cut to their low
        // byte, so -1 is sent as 0xFF.
        if (index > 50)
            return;

        byte[] key = new byte[5];
        key[0] = 0x11;
        key[1] = 0x03;
        key[2] = (byte) index;
        key[3] = 0x67;
        key[4] = (byte) 0x89;






        try {
            GrandroidBle.with(deviceAddress).findService(serviceUUID).getChannel(wUUID)
                    .send(key);
        } catch (NullPointerException e) {
            if(getBleDevice()!=null){
                getBleDevice().send(serviceUUID,wUUID,key);
            }
            Logger.logException(e);
        }

    }
}
