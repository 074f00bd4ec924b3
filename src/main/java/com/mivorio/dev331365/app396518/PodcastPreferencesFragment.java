/*
 * Builds one settings screen from two XML resources and keeps each ListPreference summary showing
 * its selected entry. It listens to the default SharedPreferences only while resumed.
 */
package com.mivorio.dev331365.app396518;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePref;

    @Override
    public final void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
        // Both resources add to the same screen, and the OneSignal setup runs after both are
        // loaded.
        addPreferencesFromResource(R.xml.podcast_prefs);
        addPreferencesFromResource(R.xml.one_signal_preferences);
        OneSignalPreferenceSetup.setUp(this);
        // The cast throws ClassCastException if the preference with this key is not a
        // ListPreference.
        playModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause () {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no change callbacks
        // arrive while the fragment is paused.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // This depends on onCreatePreferences having found the DEFAULT_PLAY_MODE preference.
        playModePref.setSummary((CharSequence) playModePref.getEntry().toString());
        // The listener is registered after the play-mode summary has been set.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen. instanceof is false for null,
        // so those keys and non-list preferences are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
