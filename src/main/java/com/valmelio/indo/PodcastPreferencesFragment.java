/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its selected entry. It listens to the default shared preferences only between onResume
 * and onPause.
 */
package com.valmelio.indo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Cached so onResume can set its summary; findPreference returns null if the XML has no
        // preference with this key.
        this.playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");

    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set here because the change listener only sees later changes. getEntry
        // returns null when the stored value matches no entry, and toString would then throw.
        playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Registered here and unregistered in onPause, so summary updates arrive only while
            // the screen is in the foreground.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // For a key that is not on this screen, findPreference returns null and the instanceof
        // test skips it.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

    }

}
