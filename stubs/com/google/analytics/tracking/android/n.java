/*
 * Stand-in for the Google Analytics v3 ExceptionReporter, under its shrunk name: records an
 * uncaught exception as a hit on the Tracker stand-in, then hands it to the previous handler.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class n implements Thread.UncaughtExceptionHandler {

    private final ak tracker;
    private final Thread.UncaughtExceptionHandler previous;

    public n(ak tracker, q serviceManager, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(throwable));
        hit.put("&exf", "1");
        tracker.a(hit);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
