/*
 * Stand-in for the Google Analytics v3 GAUsage recorder, under its shrunk names. It records
 * which calls were made; nothing is sent.
 */
package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

public class t {

    private static final t instance = new t();
    private final Set<a> used = EnumSet.noneOf(a.class);
    private boolean disabled;

    public enum a {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    public static t a() {
        return instance;
    }

    public synchronized void a(a field) {
        if (!disabled) {
            used.add(field);
        }
    }

    /** setDisableUsage */
    public synchronized void a(boolean disableUsage) {
        disabled = disableUsage;
    }
}
