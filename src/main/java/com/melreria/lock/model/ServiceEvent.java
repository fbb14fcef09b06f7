package com.melreria.lock.model;

/**
 * The scan service's link state, posted on the EventBus.
 */
public class ServiceEvent {
    public enum Status {
        Initialize, Scanning, Connecting, Connected, DeviceReady, Disconnected
    }

    public Status status;

    public ServiceEvent(Status status) {
        this.status = status;
    }
}
