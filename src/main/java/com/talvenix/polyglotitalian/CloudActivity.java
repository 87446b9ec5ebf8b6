/*
 * Shows the inherited sync settings screen, with the app theme applied before super.onCreate
 * builds its views.
 */
package com.talvenix.polyglotitalian;

import android.os.Bundle;

import app.settings.SyncSettingsActivity;
import util.ThemeHelper;

public class CloudActivity extends SyncSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
