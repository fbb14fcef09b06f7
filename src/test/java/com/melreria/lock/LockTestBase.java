package com.melreria.lock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.grasea.grandroid.ble.GrandroidBle;
import com.grasea.grandroid.mvp.model.ModelProxy;
import com.melreria.lock.activity.BaseNavBarActivity;
import com.melreria.lock.activity.DeviceHomeActivity;
import com.melreria.lock.activity.MainActivity;
import com.melreria.lock.ble.BleProtocol;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.config.ConfigModel;
import com.melreria.lock.model.Lock;
import com.melreria.lock.standin.StandInLock;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The phone as the tests see it: the app started, Bluetooth on, location granted, the scan service
 * running, and helpers to open screens the way the app opens them and to wait for the lock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTestBase {
    protected static final String ADDRESS = "C0:FF:EE:00:00:01";
    protected static final byte[] PHONE_KEY = {1, 2, 3, 4, 5, 6};
    protected MelreRiaApplication app;
    protected ServiceController<BlueToothDeviceScanService> service;
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startPhone() {
        app = (MelreRiaApplication) RuntimeEnvironment.getApplication();
        // The app's statics outlive a test in Robolectric's class loader: start each test afresh.
        BlueToothDeviceScanService.isConnecting = false;
        BlueToothDeviceScanService.isDisconnected = true;
        BlueToothDeviceScanService.hasShowNotify = false;
        BlueToothDeviceScanService.bleControllers.clear();
        BlueToothDeviceScanService.rssiMap.clear();
        BlueToothDeviceScanService.nickNameMap.clear();
        BaseNavBarActivity.isClickHome = false;
        BleProtocol.getInstance().setOnReceiveDataListener(null);
        BleProtocol.getInstance().setOnConnectionChangeListener(null);
        BleProtocol.getInstance().setBleDevice(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        GrandroidBle.getInstance().getDeviceScanner().stopScan();
        service = Robolectric.buildService(BlueToothDeviceScanService.class).create().startCommand(0, 1);
        waitFor(() -> GrandroidBle.getInstance().getDeviceScanner().isScanning());
    }

    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        idle();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Opens the screen that the app last asked for, with its extras, and checks it is of this type.
     */
    protected <T extends Activity> T openNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + intent,
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return open(type, intent);
    }

    /**
     * Opens the scan screen with the lock in range and taps its row, as a person would; returns
     * when the app asks for the next screen.
     */
    protected MainActivity tapLockOnMain(StandInLock lock) {
        lock.advertise();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.recyclerview);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return main;
    }

    /**
     * A saved lock's home screen once its handshake has shown the lock's position.
     */
    protected DeviceHomeActivity openHome(StandInLock lock) {
        tapLockOnMain(lock);
        DeviceHomeActivity home = openNext(DeviceHomeActivity.class);
        waitFor(() -> drawableOf(home, R.id.iv_lock_status) != 0);
        return home;
    }

    protected static int drawableOf(Activity activity, int imageViewId) {
        Drawable drawable = ((ImageView) activity.findViewById(imageViewId)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits until the latest dialog shows this message.
     */
    protected static void waitForAlert(Activity activity, int messageId) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && activity.getString(messageId).equals(message(latestAlert())));
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Clicks the view that shows this text, such as a nav bar's right view.
     */
    protected static void clickText(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; the app's timers run on their own threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static ConfigModel config() {
        return ModelProxy.reflect(ConfigModel.class);
    }

    /**
     * This phone registered with the lock as the given user, and the lock saved as the app saves it.
     */
    protected Lock savePairedLock(StandInLock lock, String userName, int lockType) {
        config().setSavedMacAddress(Base64.encodeToString(PHONE_KEY, Base64.DEFAULT));
        int slot = lock.addUser(userName, PHONE_KEY);
        Lock saved = new Lock(lock.address, lock.name, "Front door", lockType, -80, slot == lock.adminSlot);
        config().setLockListJson(new Gson().toJson(new ArrayList<>(Arrays.asList(saved))));
        return saved;
    }
}
