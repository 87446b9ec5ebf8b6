// Stand-in for the Parse Android SDK: this installation of the app, known by an id made once and
// kept in the SharedPreferences.
package com.parse;

import android.content.SharedPreferences;

import java.util.UUID;

public class ParseInstallation {
    private static final String KEY_INSTALLATION_ID = "installationId";

    private final String installationId;

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        SharedPreferences prefs = Parse.prefs();
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return new ParseInstallation(id);
    }

    public String getInstallationId() {
        return installationId;
    }
}
