package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen through the ad layer, which may show an interstitial first. An
 * ActivityNotFoundException reaches the caller.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        AdLoader2.startActivityWithAd(activity, new IntentWrapper(activity, intent));
    }
}
