/*
 * Lazily created singleton, built through the holder class on the first getInstance call, whose
 * analytics, tracker and appContext fields AnalyticsManager.initialize fills.
 */
package com.mivorio.dev331365.app396518;

import android.content.Context;

public final class AnalyticsTracker {

    private static boolean enabled = true;
    private static boolean ready = false;
    com.google.analytics.tracking.android.u analytics;
    com.google.analytics.tracking.android.ak tracker;
    Context appContext;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public final void sendHit(String category, String action, String label, Long value) {
        // Nothing is sent until tracker is set and ready is true; a null label becomes the package
        // name, so sendHit(c, a, null, v) is labelled com.mivorio.dev331365.app396518.
        if(tracker != null && ready) {
            String s = "com.mivorio.dev331365.app396518";
            if(label != null) s = label;
            tracker.a(com.google.analytics.tracking.android.z.a(category, action, s, value).a());
        }
    }

}
