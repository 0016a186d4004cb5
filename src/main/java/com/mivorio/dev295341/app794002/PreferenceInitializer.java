package com.mivorio.dev295341.app794002;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public final class PreferenceInitializer {

    /**
     * Stores the defaults of podcast_prefs that are not set yet.
     */
    public static void initialize(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
