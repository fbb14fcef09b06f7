// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

/**
 * Scans over the adapter's BluetoothLeScanner and hands every result to the result handler on the
 * main thread. Without Bluetooth on there is no LE scanner, and a scan does not start.
 */
public class DeviceScanner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanSettings scanSettings = new ScanSettings.Builder().build();
    private AutoConnectScanResultHandler resultHandler;
    private boolean scanning;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(() -> {
                if (resultHandler != null) {
                    resultHandler.onDeviceFind(result.getDevice(), result.getRssi(),
                            result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            handler.post(() -> {
                if (resultHandler != null) {
                    resultHandler.onDeviceFailed(errorCode);
                }
            });
        }
    };

    private BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public DeviceScanner setScanResultHandler(AutoConnectScanResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        return this;
    }

    public void setCustomizeScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    /**
     * A scan already running with this scanner's callback is stopped first, so each start is a
     * fresh scan.
     */
    public synchronized void startScan() {
        BluetoothLeScanner scanner = leScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner.startScan(null, scanSettings, callback);
            scanning = true;
        }
    }

    public synchronized void stopScan() {
        BluetoothLeScanner scanner = leScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setIsScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
