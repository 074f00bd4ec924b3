/*
 * Stands in for a banner helper: each ViewHelperBase override ignores its arguments and returns
 * false, or 0 from b(), so this class keeps no state of its own.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Place holder class
 */
public final class NoOpBannerHelper extends ViewHelperBase {
    public NoOpBannerHelper() {
        super();
    }

    @Override
    protected final boolean a(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean a(Activity activity, ViewGroup group, int i) {
        return false;
    }

    @Override
    protected final boolean a() {
        return false;
    }

    @Override
    protected final int b() {
        return 0;
    }
}
