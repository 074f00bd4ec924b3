package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial provider of the ad layer: one per ad network slot. AdLoader2 initialises it,
 * asks it for an ad before a screen is started and resets it when a screen stops.
 */
public abstract class InterstitialHelperBase {

    /** Initialises the network; false when it is not available. */
    protected abstract boolean a(Context context);

    /** Requests an ad for the activity; false when none is requested. */
    protected abstract boolean a(Activity activity);

    /** Whether an ad is ready to show. */
    protected abstract boolean a();

    /** Shows the ready ad over the activity; false when nothing is shown. */
    protected abstract boolean b(Activity activity);

    /** The network id. */
    protected abstract int b();

    /** Drops a requested or shown ad. */
    protected abstract void c();
}
