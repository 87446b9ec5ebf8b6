/*
 * Shows the preference screen from the settings XML, applying the theme before the base creation
 * runs so the theme takes effect.
 */
package com.talvenix.polyglotitalian;

import app.settings.PreferencesActivity;
import util.ThemeHelper;

import android.content.SharedPreferences;
import android.os.Bundle;

public class Settings extends PreferencesActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setPreferencesXml(R.xml.settings);
    }

}
