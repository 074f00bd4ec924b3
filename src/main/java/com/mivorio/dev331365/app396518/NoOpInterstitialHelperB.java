package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;

/**
 * Place holder class
 */
public final class NoOpInterstitialHelperB extends InterstitialHelperBase {
    public NoOpInterstitialHelperB() {
        super();
    }

    /**
     * All boolean overrides return false and c() does nothing; b() returns AdConstants.e rather
     * than 0 as the banner stubs do.
     */
    @Override
    protected final boolean a(Context context) {
        return false;
    }

    @Override
    protected final boolean a(Activity activity) {
        return false;
    }

    @Override
    protected final boolean a() {
        return false;
    }

    @Override
    protected final boolean b(Activity activity) {
        return false;
    }

    @Override
    protected final int b() {
        return AdConstants.e;
    }

    @Override
    protected final void c() {}
}
