package com.valmelio.indo;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty body, and final, so subclasses cannot give a() any behaviour.
     */
    @Override
    public final void a() {
    }
}
