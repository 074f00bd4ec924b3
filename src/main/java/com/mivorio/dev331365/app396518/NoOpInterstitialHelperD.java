/*
 * Same shape as NoOpInterstitialHelperC: every boolean override returns false, b() returns
 * AdConstants.e, c() has an empty body, and no fields exist to change.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.content.Context;

public final class NoOpInterstitialHelperD extends InterstitialHelperBase {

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
