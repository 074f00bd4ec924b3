/*
 * Dispatches activity lifecycle calls, preference changes and events to up to three analytics
 * paths chosen by static flags; with the values set here only the first runs. activityStarted and
 * activityStopped adjust a counter on the object from l.a(activity), and a start may also build an
 * appview hit named after the activity class. initialize must run first, because sendEvent and
 * trackScreen do nothing until it has stored a context. The enable_analytics preference, read by
 * isAnalyticsEnabled, decides the value toggleOptOut passes on.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class AnalyticsManager {

  /**
   * These flags are private and never reassigned in this class, so GOOGLE_ANALYTICS_ENABLED alone
   * gates live code; the service and insight branches run only if the values here change.
   */
  private static boolean GOOGLE_ANALYTICS_ENABLED = true;
  private static boolean SERVICE_ANALYTICS_ENABLED = false;
  private static boolean INSIGHT_ANALYTICS_ENABLED = false;

  static void activityStopped(Activity activity) {
    if(GOOGLE_ANALYTICS_ENABLED) {
      // easy tracker activity-stop bookkeeping
      com.google.analytics.tracking.android.l easyTracker = com.google.analytics.tracking.android.l.a(activity);
      com.google.analytics.tracking.android.t.a()
          .a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_STOP);
      // Decrementing then clamping keeps the counter at zero or above even when stops outnumber
      // starts, for example a stray stop while it is already 0.
      easyTracker.b--;
      easyTracker.b = Math.max(0, easyTracker.b);
      // d keeps the g.a() value of this stop; activityStarted later compares g.a() against d + c.
      easyTracker.d = easyTracker.g.a();
      // Once the counter reaches zero, a one-shot task named waitForActivityStart is scheduled
      // 1000 ms later on a new Timer, and both are assigned to the h and i fields.
      if(easyTracker.b == 0) {
        easyTracker.a();
        easyTracker.i = easyTracker.new a((byte) 0);
        easyTracker.h = new Timer("waitForActivityStart");
        easyTracker.h.schedule(easyTracker.i, 1000L);
      }
    }
    if(SERVICE_ANALYTICS_ENABLED) {
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
      if(!AnalyticsTracker.isEnabled())
        analyticsTracker.sendHit("", "", "", Long.valueOf(0L));
    }
    if(INSIGHT_ANALYTICS_ENABLED) {
      Singleton insight = Singleton.InstanceHolder.INSTANCE;
    }
  }

  static void activityStarted(Activity activity, String title) {
    if(GOOGLE_ANALYTICS_ENABLED) {
      // easy tracker activity-start bookkeeping and automatic screen view
      com.google.analytics.tracking.android.l easyTracker = com.google.analytics.tracking.android.l.a(activity);
      com.google.analytics.tracking.android.t.a()
          .a(com.google.analytics.tracking.android.t.a.EASY_TRACKER_ACTIVITY_START);
      easyTracker.a();
      // k is set only while j is still false and b is 0, and either c is 0 or c is positive and
      // g.a() exceeds d + c; e.g. c = 30000, d = 1000 and g.a() = 40000 give 40000 > 31000, so k
      // becomes true, while g.a() = 20000 leaves k as it was.
      if(!easyTracker.j && easyTracker.b == 0
          && !(easyTracker.c != 0L && (easyTracker.c <= 0L || easyTracker.g.a() <= easyTracker.d + easyTracker.c))) {
        easyTracker.k = true;
      }
      easyTracker.j = true;
      // This increment pairs with the decrement in activityStopped, so b returns to 0 only after
      // as many stops as starts.
      easyTracker.b++;
      if(easyTracker.a) {
        Map<String, String> map = new HashMap<>();
        map.put("&t", "appview");
        com.google.analytics.tracking.android.t.a().a(true);
        String canonicalName = activity.getClass().getCanonicalName();
        String screenName;
        // Screen names are cached in e by canonical class name; a miss asks f.a and falls back to
        // the canonical name itself, so a class with no mapping is named by that string and later
        // starts skip f.
        if(easyTracker.e.containsKey(canonicalName)) {
          screenName = easyTracker.e.get(canonicalName);
        } else {
          screenName = easyTracker.f.a(canonicalName);
          if(screenName == null) {
            screenName = canonicalName;
          }
          easyTracker.e.put(canonicalName, screenName);
        }
        easyTracker.a("&cd", screenName);
        easyTracker.a(map);
        com.google.analytics.tracking.android.t.a().a(false);
      }
    }
    if(SERVICE_ANALYTICS_ENABLED) {
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
      if(!AnalyticsTracker.isEnabled() && analyticsTracker.tracker != null && AnalyticsTracker.isReady()
          && !AnalyticsTracker.isEnabled()) {
        analyticsTracker.tracker.a("&cd", title);
        analyticsTracker.tracker.a(com.google.analytics.tracking.android.z.b().a());
      }
    }
    if(INSIGHT_ANALYTICS_ENABLED) {
      Singleton insight = Singleton.InstanceHolder.INSTANCE;
    }
  }

  static void optOut(Context context) {
    if(isAnalyticsActive()) {
      com.google.analytics.tracking.android.u.a(context).a(true);
    }
  }

  /**
   * appOptOut goes to u.a(context) whatever the flags; in either branch the Disabled in Prefs
   * event is sent before q.a().c() runs, and Enabled in Prefs only after the rest of the update.
   */
  static void handlePreferenceChange(Context context, boolean appOptOut) {
    String str = "handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(" + appOptOut + ")";
    com.google.analytics.tracking.android.u.a(context).a(appOptOut);
    if(SERVICE_ANALYTICS_ENABLED) {
      if(appOptOut) {
        trackPageEvent("Analytics", "Disabled in Prefs");
        com.google.analytics.tracking.android.q.a().c();
      }
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
      if(analyticsTracker.analytics != null)
        analyticsTracker.analytics.a(appOptOut);
      if(!appOptOut)
        trackPageEvent("Analytics", "Enabled in Prefs");
    } else if(INSIGHT_ANALYTICS_ENABLED) {
      if(appOptOut) {
        trackPageEvent("Analytics", "Disabled in Prefs");
        com.google.analytics.tracking.android.q.a().c();
      }
      Singleton insight = Singleton.InstanceHolder.INSTANCE;
      if(!appOptOut)
        trackPageEvent("Analytics", "Enabled in Prefs");
    }
  }

  /**
   * Sends one event down the direct tracker and the service path, where sendHit turns the null
   * label into the package name, then calls refreshConfig.
   */
  private static void trackPageEvent(String category, String action) {
      sendEvent(category, action, null);
      sendServiceEvent(category, action, null);
      refreshConfig();
  }

  static boolean isAnalyticsActive() {
    return GOOGLE_ANALYTICS_ENABLED || SERVICE_ANALYTICS_ENABLED || INSIGHT_ANALYTICS_ENABLED;
  }

  static void toggleOptOut(Context context) {
    if(isAnalyticsActive()) {
      // Passes the inverse of the stored preference: true from isAnalyticsEnabled yields a(false),
      // and a null context yields a(true).
      boolean enabled = isAnalyticsEnabled(context);
      com.google.analytics.tracking.android.u.a(context).a(enabled ? false : true);
    }
  }

  static void initialize(Context context) {
    // Stored before any flag check, so sendEvent and trackScreen work after this call even when
    // only the first path is enabled.
    appContext = context;
    if(SERVICE_ANALYTICS_ENABLED) {
      AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
      // Captured before appContext is assigned below, so the preference write and handler install
      // run only on a call that finds appContext still null and leaves a tracker set.
      boolean firstInit = analyticsTracker.appContext == null;
      if(context != null && AnalyticsTracker.isReady()) {
        analyticsTracker.appContext = context.getApplicationContext();
        analyticsTracker.analytics = com.google.analytics.tracking.android.u.a(context);
        analyticsTracker.tracker = analyticsTracker.analytics.a("", "");
        analyticsTracker.tracker.a("&aip", "1");
        analyticsTracker.tracker.a("&av", "5.1.2");
      }
      // on first initialisation, store the opt-out state in the preferences and install the exception reporter
      if(firstInit && analyticsTracker.tracker != null) {
        boolean optedOut = com.google.analytics.tracking.android.u.a(analyticsTracker.appContext).c();
        Context trackerContext = analyticsTracker.appContext;
        boolean enabled = !optedOut;
        if(trackerContext != null) {
          SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(trackerContext);
          if(sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("enable_analytics", enabled);
            // commit writes synchronously before the handler below is installed, unlike the
            // asynchronous apply in disableAnalytics.
            sharedPreferencesEditor.commit();
          }
        }
        com.google.analytics.tracking.android.q.a().a(300);
        Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.n(analyticsTracker.tracker,
            com.google.analytics.tracking.android.q.a(), Thread.getDefaultUncaughtExceptionHandler(),
            analyticsTracker.appContext));
      }
    }
    if(INSIGHT_ANALYTICS_ENABLED) {
      Singleton insight = Singleton.InstanceHolder.INSTANCE;
    }
  }

  static boolean isAnalyticsEnabled(Context context) {
    if(context != null) {
      SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
      // An unset enable_analytics counts as enabled; only a null context or a null preferences
      // object gives false.
      if(sharedPreferences != null) return sharedPreferences.getBoolean("enable_analytics", true);
    }
    return false;
  }

  static void disableAnalytics(Context context) {
    if(context != null) {
      SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
      if(sharedPreferences != null) {
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("enable_analytics", false);
        sharedPreferencesEditor.apply();
      }
    }
  }

  static void sendServiceEvent(String category, String action, String label) {
    if(SERVICE_ANALYTICS_ENABLED) {
      AnalyticsTracker.getInstance();
      if(!AnalyticsTracker.isEnabled())
        AnalyticsTracker.getInstance().sendHit(category, action, label, null);
    }
  }

  static void refreshConfig() {
    if(INSIGHT_ANALYTICS_ENABLED) {
      Singleton insight = Singleton.InstanceHolder.INSTANCE;
    }
  }

  static void sendEvent(String category, String action, String label) {
    // Does nothing until initialize has stored a context; the fourth argument to z.a is always
    // null here.
    if(GOOGLE_ANALYTICS_ENABLED && appContext != null) com.google.analytics.tracking.android.l.a(appContext).a(com.google.analytics.tracking.android.z.a(category, action, label, null).a());
  }

  static void trackScreen(String screenName) {
      if(GOOGLE_ANALYTICS_ENABLED && appContext != null) {
          com.google.analytics.tracking.android.ak gaTracker = com.google.analytics.tracking.android.l.a(appContext);
          gaTracker.a("&cd", screenName);
          gaTracker.a(com.google.analytics.tracking.android.z.b().a());
      }
  }

  private static Context appContext;
}
