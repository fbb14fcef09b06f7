/*
 * Runs a foreground Android service that scans for BLE locks and, while the app is in the
 * background, connects to a saved lock whose signal is strong enough and sends it an unlock
 * command. onStartCommand starts a timer that launches the scan, and each scan result with a
 * matching name is recorded in rssiMap and passed to connectDevice, which may start a connection
 * through GrandroidBle. The connection listener registered in init hands a ready device to
 * BleProtocol, then either runs doBackgroundUnlock or marks the protocol connected, and it resets
 * the shared flags on disconnect. Static fields such as isConnecting, isDisconnected, rssiMap and
 * nickNameMap are visible to the rest of the process, and lifecycle steps post ServiceEvent
 * messages on the default EventBus.
 */
package com.melreria.lock.ble;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.melreria.lock.MelreRiaApplication;
import com.melreria.lock.HexUtils;
import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.config.ConfigModel;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.ServiceEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.grasea.grandroid.ble.Config;
import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.ble.GrandroidConnectionListener;
import com.grasea.grandroid.ble.controller.BaseBleDevice;
import com.grasea.grandroid.ble.controller.BleDevice;
import com.grasea.grandroid.ble.scanner.AutoConnectScanResultHandler;
import com.grasea.grandroid.mvp.model.ModelProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class BlueToothDeviceScanService extends Service
{
    /**
     * Cleared on every disconnect, together with the other connection flags.
     */
    public static boolean hasShowNotify = false;
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    static BlueToothDeviceScanService instance;
    /**
     * Goes false in onDeviceReady and back to true in the disconnect reset.
     */
    public static boolean isDisconnected = true;
    public static boolean isPausing = false;
    /**
     * Holds the last RSSI seen in a scan for each device address, overwritten by every scan result
     * whose name matches.
     */
    public static HashMap<String,Integer> rssiMap = new HashMap<>();
    public static HashMap<String,String> nickNameMap = new HashMap<>();
    public static boolean isNeedSaveRssi = false;
    public static int RSSI_COUNT = 5;
    /**
     * Mirrors GrandroidBle's controller list; connectDevice refills it after it registers a new
     * device.
     */
    public static ArrayList<BaseBleDevice> bleControllers = new ArrayList<>();
    public static boolean isGattServicesConnected = false;
    private boolean isScanning;
    private Timer timer;
    private TimerTask mTimerTask;
    //checkTimer用於定期呼叫checkIsScanning
    private Timer checkTimer;
    private BluetoothDevice mDevice;
    /**
     * Guards against starting a second connection. It is set before connect() and cleared on a
     * failed connect, onFailed, onDeviceReady and the disconnect reset.
     */
    public static boolean isConnecting = false;
    /**
     * True only after doBackgroundUnlock has sent the unlock command; the disconnect reset reads
     * it and then clears it.
     */
    private boolean isReallyConnected = false;
    private Lock currentLock;
    private int waitConnectCount = 0;
    private ConfigModel configModel;
    private NotificationManager notificationManager;
    private HashMap<String, ArrayList<Integer>> rssiBgMap;
    private Timer readRssiTimer;
    private PowerManager.WakeLock wakeLock;
    public BlueToothDeviceScanService()
    {
    }

    public static BlueToothDeviceScanService getInstance()
    {
        return instance;
    }

    /**
     * Prepends the newest RSSI to the list kept for the current BleProtocol address, so index 0 is
     * always the latest reading. Once the list holds RSSI_COUNT entries, it counts how many of the
     * newest RSSI_COUNT readings fall below the lock's unlock strength. With a strength of -70 and
     * readings -75, -80, -72, -65, -90, four are below, so the lock is disconnected.
     */
    @Deprecated
    private void checkCurrentRssiValue(int devRssi)
    {
        if(rssiBgMap.containsKey(BleProtocol.getInstance().getDeviceAddress()))
            rssiBgMap.get(BleProtocol.getInstance().getDeviceAddress()).add(0,devRssi);
        else
        {
            ArrayList<Integer> temps = new ArrayList<>();
            temps.add(0,devRssi);
            rssiBgMap.put(BleProtocol.getInstance().getDeviceAddress(),temps);
        }

        ArrayList<Integer> currentRssis = rssiBgMap.get(BleProtocol.getInstance().getDeviceAddress());
        if(currentRssis.size()>= RSSI_COUNT)
        {
            int rssiCount = 0;
            for(int i=0;i<currentRssis.size() && i!=RSSI_COUNT;i++)
            {
                if (currentLock.getUnLockStrength() > currentRssis.get(i))
                    rssiCount++;
            }
            if(currentLock != null)
            {
                Config.loge("User設定訊號為:" + currentLock.getUnLockStrength() + " 超過次數為:" + rssiCount);
                if(rssiCount >= 4)
                    BleProtocol.getInstance().disconnectLock();
            }
        }
    }


    class ScanTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            startScan();
        }
    }

    /**
     * Matches by substring, so any name containing either marker passes, whatever else it
     * contains.
     */
    private boolean checkDeviceName(String name)
    {
        if(name.contains("MELRERIA") || name.contains("BLE Lock"))
        {
            return true;
        }
        return false;
    }

    private boolean checkScanning()
    {
        return isScanning;
    }

    /**
     * Runs for each named scan result. It registers unknown devices with GrandroidBle, remembers
     * the lock's nickname, and auto-connects only when no connection is in progress, the app is in
     * the background, the saved lock has auto-unlock on, and the signal is above the lock's
     * threshold.
     */
    private void connectDevice(BluetoothDevice device,int rssi)
    {
        if(!TextUtils.isEmpty(device.getName()))
        {
            boolean hasDevice = false;
            mDevice = device;
            for(BaseBleDevice dev : bleControllers)
            {
                if(dev.getAddress().equals(device.getAddress()))
                {
                    hasDevice = true;
                    break;
                }
            }
            // Rebuilds the whole list from the library after adding a device, so bleControllers
            // stays in the library's order and content rather than growing by one entry.
            if(!hasDevice)
            {
                GrandroidBle.getInstance().addDevice(device);
                bleControllers.clear();
                bleControllers.addAll(GrandroidBle.getInstance().getControllers());
            }
            if(checkDeviceName(device.getName()))
            {

                Lock lock = getLockByAddress(device.getAddress());
                if(lock!=null && !TextUtils.isEmpty(lock.getNickName()))
                    nickNameMap.put(lock.getAddress(),lock.getNickName());
                // Stops later scan results from starting a parallel connection while one is
                // pending.
                if(!isConnecting)
                {
                    if(isInBackground())
                    {
                        if(lock != null && lock.isNeedAutoUnlock())
                        {
                            // RSSI values are negative dBm, so a larger value means a stronger
                            // signal. For example, -60 > -70 connects, while -75 does not.
                            if(rssi > lock.getUnLockStrength())
                            {
                                currentLock = lock;
                                BleDevice gble = GrandroidBle.with(device.getAddress());
                                Config.logi("[AutoConnectScanResultHandler] log is null? :" + (gble!=null) + ", isConnecting:" + gble.isConnecting());
                                if (gble != null && !isConnecting)
                                {
                                    Config.logi("[AutoConnectScanResultHandler] connect :"+device.getAddress());
                                    EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.Connecting));
                                    // Set before the blocking connect call so that scan results
                                    // arriving meanwhile are skipped. On success it stays true
                                    // until onDeviceReady or a disconnect clears it.
                                    isConnecting = true;
                                    boolean isConnectSuccess = false;
                                    try
                                    {
                                        isConnectSuccess = gble.connect();
                                    } catch (Exception e)
                                    {
                                        gble.disconnect();
                                    }
                                    Config.logd("connect successful?" + isConnectSuccess);
                                    // A failed or throwing connect releases the device and clears
                                    // the guard, so a later scan result can try again.
                                    if(isConnectSuccess)
                                        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.Connected));
                                    else
                                    {
                                        gble.disconnect();
                                        isConnecting = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 保持CPU 繼續執行
     */
    @Deprecated
    private void keepCpuAlive()
    {
        // A partial wake lock keeps the CPU running with the screen off, so timers and scan
        // callbacks continue, until onDestroy releases it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BLESmartLock");
        wakeLock.acquire();
    }

    @Deprecated
    public static void pauseScanFewSec()
    {
    }

    /**
     * Only called on API 26+. The channel id passed here must match the id given to setChannelId
     * in startFService.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationManager createNotificationChannel(String channelId,String channelName)
    {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(chan);
        return service;
        }

    /**
     * Called from both onCreate and onStartCommand. Calling startForeground again with the same id
     * 9400 replaces the existing notification instead of adding one.
     */
    private void startFService(Intent intent)
    {
        Config.logd("start f service");
        Intent notificationIntent = new Intent(this, MainActivity.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The app name string serves as the channel id and is reused as setChannelId below.
            // Below API 26 no channel exists and notificationManager stays unset here.
            notificationManager = createNotificationChannel(getString(R.string.app_name),"SmartLock Background Service");
        }
        // A flag value of 0 means an existing PendingIntent for the same activity and request code
        // is reused unchanged.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setChannelId(getString(R.string.app_name))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true).build();
        }
        else
        {
            notification =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true).build();
        }

        startForeground(9400, notification);
    }

    /**
     * Called once from onCreate. It registers the Bluetooth state receiver, takes the wake lock
     * that onDestroy releases, and installs the GrandroidBle connection callbacks before any scan
     * runs.
     */
    private void init()
    {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The filter contains only ACTION_STATE_CHANGED, so mReceiver is woken just by adapter
        // on/off changes.
        registerReceiver(mReceiver, filter);
        keepCpuAlive();

        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.Initialize));
        GrandroidBle.enableDebugLog(true);
        GrandroidBle.init(this, new GrandroidConnectionListener()
        {
            @Override
            public void onFailed(int errorCode)
            {
                // Clearing the guard lets the next matching scan result attempt a new connection.
                isConnecting = false;
                isGattServicesConnected = false;
                Logger.logDebug("onFailed");
            }

            @Override
            public void onCharacteristicWrite(int status)
            {
                Config.loge("onCharacteristicWrite status=" + status);
                // A status other than GATT_SUCCESS is treated as a failed write. The protocol is
                // marked disconnected and the device, if any, is dropped.
                if(status!=BluetoothGatt.GATT_SUCCESS)
                {
                    BleProtocol.getInstance().setIsConnected(false);
                    if(BleProtocol.getInstance().getDevice()!=null)
                        BleProtocol.getInstance().getDevice().disconnect();
                }
            }

            @Override
            public void onDeviceReady(final BleDevice device)
            {
                Config.loge("onDeviceReady from " + device.getAddress());
                EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.DeviceReady));
                BleProtocol.getInstance().init(device.getAddress());
                BleProtocol.getInstance().setBleDevice(device);
                waitConnectCount = 0;
                isDisconnected = false;
                // In the background the device goes straight to the unlock command. In the
                // foreground it is only marked connected for the UI side to use.
                if(isInBackground())
                {
                    doBackgroundUnlock(device);
                }
                else
                {
                    BleProtocol.getInstance().setIsConnected(true);

                }
                // Cleared after either branch, so the connection guard lasts from connect() until
                // the device is ready.
                isConnecting = false;
            }

            @Override
            public void onGattConnectSuccess(BleDevice bleDevice)
            {
                super.onGattConnectSuccess(bleDevice);
                    // Stays true until onFailed or the disconnect reset clears it.
                    isGattServicesConnected = true;

            }

            @Override
            public void onGattDiscovered(BleDevice bleDevice)
            {
                super.onGattDiscovered(bleDevice);
                Config.logd("onGattDiscovered");
            }

            @Override
            public void onDeviceDisconnected(final BleDevice device)
            {
                Config.loge("onDeviceDisconnected from " + device.getAddress());
                try{
                    device.disconnect();
                }
                catch(Exception e){
                }


                // The state reset runs on a new Timer thread with no delay instead of inside the
                // library callback.
                Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        waitConnectCount = 0;
                        isConnecting = false;
                        isDisconnected = true;
                        isGattServicesConnected = false;
                        BleProtocol.getInstance().setIsConnected(false);
                        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.Disconnected));
                        BleProtocol.getInstance().setBleDevice(null);
                        hasShowNotify = false;
                        isNeedSaveRssi = false;

                        if(readRssiTimer!=null)
                        {
                            readRssiTimer.cancel();
                            readRssiTimer.purge();
                            readRssiTimer = null;
                        }
                        if(isInBackground())
                        {
                            // isReallyConnected is read here before it is cleared a few lines
                            // below.
                            if(isReallyConnected)
                            {
                                pauseScanFewSec();
                            }
                        }
                        isReallyConnected = false;

                    }
                },0);

            }

            @Override
            public void onReadRssiValue(int rssi)
            {
                Config.loge("get rssi =" + rssi);
                BleProtocol.getInstance().setCurrentRssi(rssi);
            }
        });


        // Balanced mode with a report delay of 0 delivers each scan result as soon as it is found
        // instead of batching results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0)
                    .build();


            // Without a scanner the custom settings are skipped and init ends here.
            if(GrandroidBle.getInstance().getDeviceScanner() == null)
                return;

            GrandroidBle.getInstance().getDeviceScanner().setCustomizeScanSettings(scanSettings);
        }
    }

    /**
     * Created lazily through ModelProxy on first use and cached for the life of the service.
     */
    private ConfigModel getConfigModel()
    {
        if (configModel == null)
        {
            configModel = ModelProxy.reflect(ConfigModel.class);
        }
        return configModel;
    }

    public static HashMap<String, String> getNickNameMap()
    {
        return nickNameMap;
    }

    /**
     * Linear search over a freshly parsed lock list. It returns the first lock with an equal
     * address, or null when none matches.
     */
    public Lock getLockByAddress(String address)
    {
        for (Lock lock : getLockList())
        {
            if (lock.getAddress().equals(address))
            {
                return lock;
            }
        }
        return null;
    }

    /**
     * Parses the stored JSON on every call. It returns an empty list when nothing is stored or
     * when Gson yields null; malformed JSON makes Gson throw.
     */
    public ArrayList<Lock> getLockList()
    {
        if (!TextUtils.isEmpty(getConfigModel().getLockListJson()))
        {

            ArrayList<Lock> locks;
            Gson gson = new Gson();
            String json = getConfigModel().getLockListJson();
            locks = gson.fromJson(json, new TypeToken<ArrayList<Lock>>()
            {
            }.getType());
            if (locks != null)
                return locks;
        }

        return new ArrayList<>();
    }

    public static HashMap<String,Integer> getRssiMap()
    {
        return rssiMap;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {

        super.onCreate();
        instance = this;
        Config.loge("Service onCreate");
        startFService(null);
        init();
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug("Service onDestroy");
        restartServiceBroadcast();
        unregisterReceiver(mReceiver);
        wakeLock.release();
        super.onDestroy();
    }
    /**
     * START_STICKY asks the system to recreate the service after it is killed. Each start command
     * also restarts the scan timer from scratch through startTimer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Config.loge("Service onStartCommand");
        startFService(intent);
        startTimer();
        return START_STICKY;
    }

    /**
     * Records in the config that the task was removed and cancels the timers. stopTimer does not
     * stop a scan that is already running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Logger.logDebug("onTaskRemoved");
        getConfigModel().setTaskRemoved(true);
        stopTimer();
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Sends the implicit "restartApps" broadcast from onDestroy, before the receiver is
     * unregistered and the wake lock is released.
     */
    private void restartServiceBroadcast()
    {
        Intent intent = new Intent("restartApps");
        sendBroadcast(intent);

    }


    // Watches the Bluetooth state and restarts scanning once Bluetooth is on again
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
                    Config.loge("ble off");
                else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
                {
                    Config.loge("ble on");
                    // Clears the scanner's own scanning flag and starts it directly. This keeps
                    // the result handler set by the last startScan and schedules no new checkTimer
                    // task.
                    GrandroidBle.getInstance().getDeviceScanner().setIsScanning(false);
                    GrandroidBle.getInstance().getDeviceScanner().startScan();
                }
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF))
            {
                if(BleProtocol.getInstance().getBleDevice()!=null)
                    BleProtocol.getInstance().disconnectLock();
            }
        }
    };



    /**
     * Reads the foreground flag kept by the application object, so the service itself does not
     * track activity state.
     */
    private boolean isInBackground()
    {
        return !((MelreRiaApplication) getApplication()).isForeground();
    }
    /**
     * Installs the reply listener before sending the unlock command, so no reply is missed. It
     * also turns on isNeedSaveRssi, which the disconnect reset turns off again.
     */
    private void doBackgroundUnlock(BleDevice device)
    {
        isNeedSaveRssi = true;
        // Replies are rendered as hex text and compared against fixed codes. Each branch uses its
        // own notification id, so their notifications do not replace one another.
        BleProtocol.getInstance().setOnReceiveDataListener(new BleProtocol.OnReceiveDataListener()
        {
            @Override
            public void onReceiveData(byte[] data, String address)
            {
                String str = HexUtils.toHex(data);
                Logger.logError("inBackground receive data=" + str);
                if(str.equals("00A0"))
                {

                }
                else if(str.equals("0003"))
                {
                    showSafetyModeNotification(getString(R.string.app_name), getString(R.string.alert_bg_unlock_opened_content), 9453);
                    Timer timer = new Timer();
                    // The disconnect runs 400 ms later on a new Timer thread, after the
                    // notification has been posted.
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            BleProtocol.getInstance().disconnectLock();
                        }
                    }, 400);

                }
                else if(str.equals("0095"))
                {
                    showSafetyModeNotification(getString(R.string.app_name), getString(R.string.alert_bg_unlock_content), 9487);
                }
                else if(str.length()==4 && (str.substring(2, 4).equals("80") || str.substring(2, 4).equals("87")))
                {
                    showSafetyModeNotification(getString(R.string.app_name), getString(R.string.bg_pwd_error), 9000);
                }
            }
        });

        // The saved value is stored as Base64 and decoded to raw bytes for the command. When the
        // send fails, the link is dropped and the guard cleared; when it succeeds,
        // isReallyConnected is set for the disconnect reset to read.
        if (!BleProtocol.getInstance().unLockBackground(Base64.decode(configModel.getSavedMacAddress(), Base64.DEFAULT)))
        {
            BleProtocol.getInstance().disconnectLock();
            isConnecting = false;
        }
        else
            isReallyConnected = true;


    }

    /**
     * Cancelling first ensures only one scan timer and task exist. The daemon timer runs startScan
     * once, immediately, on its own thread.
     */
    private void startTimer()
    {
        stopTimer();

        timer = new Timer(true);
        if (timer != null)
        {
            mTimerTask = new ScanTimerTask();
            timer.schedule(mTimerTask, 0);
        }
    }

    /**
     * Cancels all three timer objects and nulls them, so startTimer and startScan build fresh
     * ones.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if(checkTimer!=null)
        {
            checkTimer.cancel();
            checkTimer.purge();
            checkTimer=null;
        }
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public void checkIsScanning()
    {
    }

    /**
     * Runs on the scan timer thread. It marks the service as scanning, stops any scan already
     * running, installs a new result handler and restarts the scanner.
     */
    private void startScan()
    {
        this.isScanning = true;
        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Status.Scanning));
        // A failure while stopping is only logged, so the new scan still starts.
        if (GrandroidBle.getInstance().getDeviceScanner().isScanning())
        {
            try
            {
                GrandroidBle.getInstance().getDeviceScanner().stopScan();
            }
            catch (Exception e)
            {
                Config.loge(e);
            }
        }

        // A new handler replaces the previous one on every call, so scan results always go through
        // this service's connectDevice.
        GrandroidBle.getInstance().getDeviceScanner().setScanResultHandler(new AutoConnectScanResultHandler(10000)
        {
            @Override
            public void onDeviceFind(BluetoothDevice device,int rssi ,byte[] bytes)
            {
                if (!TextUtils.isEmpty(device.getName()))
                {
                    if (checkDeviceName(device.getName()))
                    {
                        // The RSSI is stored before connectDevice runs, so rssiMap reflects every
                        // matching result even when no connection is attempted.
                        rssiMap.put(device.getAddress(),rssi);
                        connectDevice(device,rssi);
                    }

                }
            }

            @Override
            public void onDeviceFailed(int errorCode)
            {
                super.onDeviceFailed(errorCode);
            }
        }).startScan();

        // The checkTimer is reused across calls until stopTimer clears it, so each call to
        // startScan adds another repeating task to it.
        if(checkTimer == null)
        {
            checkTimer = new Timer();
        }
        //延遲5秒後每15秒呼叫一次checkIsScanning
        checkTimer.schedule(new TimerTask(){

            @Override
            public void run()
            {
                checkIsScanning();
            }
        }, 5000,15000);
    }

    /**
     * Builds an auto-cancelling alert with sound, red lights blinking 500 ms on and 500 ms off,
     * and a vibration pattern that starts at once, vibrates 100 ms, pauses 200 ms and then
     * vibrates 300 ms.
     */
    private void showSafetyModeNotification(final String title, final String contentText, int notificationId)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(contentText)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLights(Color.RED, 500, 500)
                .setVibrate(new long[]{0, 100, 200, 300});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_n);
        }
        else
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share a single PendingIntent,
        // and each call updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // The manager is only set up with the channel on API 26+
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same notificationId replaces an earlier alert of that kind instead of
        // stacking a new one.
        notificationManager.notify(notificationId, mBuilder.build());
    }

}
