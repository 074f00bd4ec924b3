package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.content.Intent;

/**
 * An activity launch handed to the ad layer, which may show an interstitial before it starts.
 */
public final class IntentWrapper {

    private final Context context;
    private final Intent intent;

    public IntentWrapper(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    void startActivity() {
        context.startActivity(intent);
    }
}
