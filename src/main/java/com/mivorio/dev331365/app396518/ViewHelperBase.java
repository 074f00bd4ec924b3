package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner provider of the ad layer: one per ad network slot. AdLoader2 asks each provider in
 * turn and stops at the first one that shows a banner.
 */
public abstract class ViewHelperBase {

    /** Whether the given view is a banner of this provider. */
    protected abstract boolean a(Activity activity, View view);

    /** Shows a banner in the group for the placement ordinal; false when there is no ad. */
    public abstract boolean a(Activity activity, ViewGroup group, int placement);

    /** Whether this provider's network is available. */
    protected abstract boolean a();

    /** The network id. */
    protected abstract int b();
}
