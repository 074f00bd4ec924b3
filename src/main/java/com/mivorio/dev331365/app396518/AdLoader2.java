package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The ad layer's facade. Banners go into a screen's contentAdLayout and interstitials come
 * before a launch "with an ad"; both are asked of the providers in slot order. The providers in
 * this build are the place holders, which never have an ad: the layout stays empty and a launch
 * starts at once.
 */
public final class AdLoader2 {

    private static final ViewHelperBase[] bannerProviders = {
            new NoOpBannerHelper(), new NoOpBannerHelperAlt() };
    private static final InterstitialHelperBase[] interstitialProviders = {
            new NoOpInterstitialHelperA(), new NoOpInterstitialHelperB(),
            new NoOpInterstitialHelperC(), new NoOpInterstitialHelperD() };
    private static boolean interstitialsInitialized;

    private AdLoader2() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdSettings.AdPlacement.CONTENT, false);
    }

    /**
     * Shows one banner in the layout. A null layout, or one that already holds a banner, is left
     * as it is, so the call is repeated safely from onCreate and onDelayedAdLoad.
     * suppressAdMob keeps the AdMob network out; no provider in this build is AdMob.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement,
            boolean suppressAdMob) {
        initializeInterstitials(activity);
        if (layout == null || layout.getChildCount() > 0) {
            return;
        }
        for (ViewHelperBase provider : bannerProviders) {
            if (provider.a() && provider.a(activity, layout, placement.ordinal())) {
                return;
            }
        }
    }

    /** Starts the activity, after an interstitial when a provider has one ready. */
    public static void startActivityWithAd(Activity activity, IntentWrapper intentWrapper) {
        initializeInterstitials(activity);
        for (InterstitialHelperBase provider : interstitialProviders) {
            if (provider.a() && provider.b(activity)) {
                break;
            }
        }
        intentWrapper.startActivity();
    }

    /** A stopped screen drops the interstitials requested for it. */
    public static void activityStopped(Activity activity) {
        for (InterstitialHelperBase provider : interstitialProviders) {
            provider.c();
        }
    }

    /** A restarted screen requests interstitials again with its next banner. */
    public static void onActivityRestart() {
        interstitialsInitialized = false;
    }

    private static void initializeInterstitials(Activity activity) {
        if (interstitialsInitialized) {
            return;
        }
        interstitialsInitialized = true;
        for (InterstitialHelperBase provider : interstitialProviders) {
            if (provider.a(activity.getApplicationContext())) {
                provider.a(activity);
            }
        }
    }
}
