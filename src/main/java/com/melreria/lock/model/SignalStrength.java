package com.melreria.lock.model;

/**
 * Signal levels, from strong (H) to weak (L).
 */
public enum SignalStrength {
    H(-65), L(-85);

    private final int strength;

    SignalStrength(int strength) {
        this.strength = strength;
    }

    /**
     * The level in dBm.
     */
    public int getStrength() {
        return strength;
    }
}
