/*
 * Stand-in for the Google Analytics v3 MapBuilder, under its shrunk names: builds the hit
 * parameters of an event or an app view.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class z {

    private final Map<String, String> map = new HashMap<>();

    /** createEvent */
    public static z a(String category, String action, String label, Long value) {
        z builder = new z();
        builder.map.put("&t", "event");
        builder.map.put("&ec", category);
        builder.map.put("&ea", action);
        builder.map.put("&el", label);
        builder.map.put("&ev", value == null ? null : value.toString());
        return builder;
    }

    /** createAppView */
    public static z b() {
        z builder = new z();
        builder.map.put("&t", "appview");
        return builder;
    }

    /** build */
    public Map<String, String> a() {
        return new HashMap<>(map);
    }
}
