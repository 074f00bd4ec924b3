/*
 * Stand-in for the Google Analytics v3 GAUsage recorder, under its shrunk names. Usage was only
 * ever sent along with hits, and nothing is sent: the calls do nothing.
 */
package com.google.analytics.tracking.android;

public class t {

    private static final t instance = new t();

    public enum a {
        EASY_TRACKER_ACTIVITY_START,
        EASY_TRACKER_ACTIVITY_STOP
    }

    public static t a() {
        return instance;
    }

    public void a(a field) {
    }

    /** setDisableUsage */
    public void a(boolean disableUsage) {
    }
}
