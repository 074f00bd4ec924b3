package com.mivorio.dev331365.app396518;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Stand-in for the push service's settings hook (no push SDK in this build). The push switch of
 * one_signal_preferences is on the fragment's screen and keeps its choice under its key in the
 * default preferences; there is no push service to tell of it.
 */
final class OneSignalPreferenceSetup {

    private OneSignalPreferenceSetup() {
    }

    static void setUp(PreferenceFragmentCompat fragment) {
    }
}
