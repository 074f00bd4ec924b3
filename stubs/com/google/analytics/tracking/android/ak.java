/*
 * Stand-in for the Google Analytics v3 Tracker, under the shrunk name AnalyticsManager calls.
 * No registry serves the v3 SDK and its service takes no data any more: hits are kept and
 * logged here, and nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ak {

    /** Every hit given to this tracker, in order, with the parameters set at that time. */
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final Map<String, String> params = new HashMap<>();

    /** set(key, value): kept for every later hit. */
    public void a(String key, String value) {
        params.put(key, value);
    }

    /** send(hit) */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        hits.add(sent);
        Log.i("GAv3", "hit kept, not sent: " + sent);
    }
}
