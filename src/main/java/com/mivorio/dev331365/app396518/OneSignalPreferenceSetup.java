package com.mivorio.dev331365.app396518;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Stand-in for the push service's settings hook (no push SDK in this build): the push preferences
 * from one_signal_preferences are stored like any other preference; a list shows its choice as
 * its summary.
 */
final class OneSignalPreferenceSetup {

    private OneSignalPreferenceSetup() {
    }

    static void setUp(PreferenceFragmentCompat fragment) {
        wire(fragment.getPreferenceScreen());
    }

    private static void wire(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                wire((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }
    }
}
