package com.zennotor.alarm.logout;

import java.util.Locale;

/**
 * What happens on an illegal logout: NORMAL flags a penalty for the next join, DUMMY leaves a
 * logout dummy in place.
 */
public enum LogoutPenaltyMode {
    NORMAL,
    DUMMY;

    /**
     * Case-insensitive; null or an unknown value gives NORMAL.
     */
    public static LogoutPenaltyMode fromString(String raw) {
        if (raw == null) {
            return NORMAL;
        }
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return NORMAL;
        }
    }
}
