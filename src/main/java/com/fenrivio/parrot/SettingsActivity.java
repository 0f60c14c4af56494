/*
 * Shows the preference screen from R.xml.preferences; ListenAndRepeatTest sets its rec_time,
 * repeat_count and keep_awake entries through it and checks the parrot screen's response.
 */
package com.fenrivio.parrot;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that ParrotFragment.onResume reads: rec_time, repeat_count and keep_awake.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
