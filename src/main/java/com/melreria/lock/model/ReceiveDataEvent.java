package com.melreria.lock.model;

/**
 * Data received from the lock, handed to a presenter as a sticky event.
 */
public class ReceiveDataEvent {
    private final byte[] data;
    private final String fromWhatCharacteristicUUID;

    public ReceiveDataEvent(byte[] data, String fromWhatCharacteristicUUID) {
        this.data = data;
        this.fromWhatCharacteristicUUID = fromWhatCharacteristicUUID;
    }

    public byte[] getData() {
        return data;
    }

    public String getFromWhatCharacteristicUUID() {
        return fromWhatCharacteristicUUID;
    }
}
