package com.mivorio.dev331365.app396518;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Stand-in for the push service's settings hook (no push SDK in this build): it stores the
 * defaults of the push preferences in one_signal_preferences, which the fragment's screen shows
 * and keeps like any other setting; there is no push service to tell of them.
 */
final class OneSignalPreferenceSetup {

    private OneSignalPreferenceSetup() {
    }

    static void setUp(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.one_signal_preferences, false);
    }
}
