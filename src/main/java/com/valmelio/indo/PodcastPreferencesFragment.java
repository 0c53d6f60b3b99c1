package com.valmelio.indo;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * A settings screen whose list preferences show their current value. It listens for changes only
 * between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // This must run after super.onCreate; otherwise it throws.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
        PreferenceManager preferenceManager = this.a_4;
        boolean result = screen != preferenceManager.c;
        // A new screen replaces the current one only when it differs, and the previous screen is
        // released first.
        if (result) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }

            preferenceManager.c = screen;
        }

        if (result && screen != null) {
            this.b = true;
            // The hasMessages check keeps message 1 from being queued twice while one is pending.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume depends on this lookup finding DEFAULT_PLAY_MODE on the screen.
        this.playModePreference = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");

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
        // Refreshed on every resume, because changes made while paused were not seen by the
        // unregistered listener.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences are refreshed. A key with no preference on this screen yields null
        // and is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }

    }

}
