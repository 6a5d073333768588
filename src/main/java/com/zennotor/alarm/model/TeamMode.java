package com.zennotor.alarm.model;

/**
 * Mögliche Team-Größen / Modi.
 */
public enum TeamMode {

    SOLO(1),
    DUO(2),
    TRIO(3),
    SQUAD(4),
    /**
     * Integer.MAX_VALUE leaves FULLTEAM effectively without an upper bound in size comparisons.
     */
    FULLTEAM(Integer.MAX_VALUE);

    private final int maxSize;

    TeamMode(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Versucht einen Modus aus einem String zu parsen (case-insensitive).
     * Fallback: TRIO.
     */
    public static TeamMode fromString(String value) {
        try {
            // A null value throws NullPointerException here; only unknown names reach the TRIO
            // fallback.
            return TeamMode.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return TRIO;
        }
    }
}
