/*
 * Stand-in for the Google Analytics v3 EasyTracker, under the shrunk names AnalyticsManager uses:
 * the activity bookkeeping fields it reads and writes, the session flag and the timer task.
 * Hits are kept by the Tracker stand-in (ak) and never sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class l extends ak {

    private static l instance;

    /** auto activity tracking */
    public boolean a = true;
    /** active activity count */
    public int b;
    /** session timeout in ms */
    public long c = 30000L;
    /** time of the last activity stop */
    public long d;
    /** screen names by canonical class name */
    public final Map<String, String> e = new HashMap<>();
    /** screen name mapping: none is configured, so the class name is used */
    public final b f = new b();
    /** clock */
    public final c g = new c();
    public Timer h;
    public TimerTask i;
    /** in foreground */
    public boolean j;
    /** start a new session with the next hit */
    public boolean k;

    private l() {
    }

    /** getInstance */
    public static synchronized l a(Context context) {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** clearExistingTimer */
    public void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
        if (i != null) {
            i.cancel();
            i = null;
        }
    }

    @Override
    public void a(Map<String, String> hit) {
        if (k) {
            hit.put("&sc", "start");
            k = false;
        }
        super.a(hit);
    }

    /** The app went to the background when no activity started in time. */
    public class a extends TimerTask {
        public a(byte unused) {
        }

        @Override
        public void run() {
            j = false;
        }
    }

    public static class b {
        public String a(String key) {
            return null;
        }
    }

    public static class c {
        public long a() {
            return System.currentTimeMillis();
        }
    }
}
