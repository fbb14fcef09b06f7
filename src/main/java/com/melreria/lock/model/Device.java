package com.melreria.lock.model;

import java.io.Serializable;

/**
 * A user registered on the lock, in one of its slots.
 */
public class Device implements Serializable {
    private final String name;
    private final int slot;

    public Device(String name, int slot) {
        this.name = name;
        this.slot = slot;
    }

    public String getName() {
        return name;
    }

    public int getSlot() {
        return slot;
    }
}
