package com.melreria.lock.model;

/**
 * Posted when a screen starts or stops scanning.
 */
public class ScanEvent {
    public final boolean isScanning;

    public ScanEvent(boolean isScanning) {
        this.isScanning = isScanning;
    }
}
