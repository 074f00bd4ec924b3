/*
 * Stand-in for the Google Analytics v3 GAServiceManager, under its shrunk names. There is no
 * service to dispatch to: hits stay with the Tracker stand-in.
 */
package com.google.analytics.tracking.android;

public class q {

    private static final q instance = new q();

    public static q a() {
        return instance;
    }

    /** dispatchLocalHits: nothing is sent */
    public void c() {
    }

    /** setLocalDispatchPeriod(seconds): nothing is dispatched */
    public void a(int seconds) {
    }
}
