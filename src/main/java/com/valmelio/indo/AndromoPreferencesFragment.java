package com.valmelio.indo;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty body, and final, so subclasses cannot give onCreatePreferences any behaviour.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
