/*
 * Builds its preference screen in code, holding one entry titled Version whose summary is the
 * version field of the configuration from the application's injector. Nothing else is on the
 * screen, and no result is set for the caller.
 */
package com.dradenia.syndeca.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dradenia.syndeca.config.SyndecaConfiguration;

import roboguice.RoboGuice;

/**
 * The guide's settings screen. It shows the app's version; MainActivity restarts when it closes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        Preference version = new Preference(this);
        version.setTitle("Version");
        version.setSummary(RoboGuice.getInjector(getApplicationContext()).getInstance(SyndecaConfiguration.class).version);
        screen.addPreference(version);
        setPreferenceScreen(screen);
    }
}
