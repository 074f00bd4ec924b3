package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Place holder class
 */
public final class NoOpBannerHelperAlt extends ViewHelperBase {
    public NoOpBannerHelperAlt() {
        super();
    }

    /**
     * Same behavior as NoOpBannerHelper: each override returns false or 0 and ignores every
     * argument, including the int.
     */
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
