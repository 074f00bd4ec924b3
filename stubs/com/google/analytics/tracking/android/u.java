/*
 * Stand-in for the Google Analytics v3 GoogleAnalytics entry point, under its shrunk names:
 * the app opt-out flag and one Tracker stand-in per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class u {

    private static u instance;
    private final Map<String, ak> trackers = new HashMap<>();
    private boolean appOptOut;

    public static synchronized u a(Context context) {
        if (instance == null) {
            instance = new u();
        }
        return instance;
    }

    /** setAppOptOut */
    public void a(boolean optOut) {
        appOptOut = optOut;
    }

    /** getAppOptOut */
    public boolean c() {
        return appOptOut;
    }

    /** getTracker(name, trackingId) */
    public synchronized ak a(String name, String trackingId) {
        ak tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new ak();
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
