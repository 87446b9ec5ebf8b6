// Stand-in for the Parse Android SDK: a user of the local backend, linked by auth data (such as a
// Google id); the current user's objectId is kept in the SharedPreferences.
package com.parse;

import bolts.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

@ParseClassName("_User")
public class ParseUser extends ParseObject {
    private static final String KEY_CURRENT_USER = "currentUser";

    /** Read from the preferences at first use; Parse.initialize clears it. */
    static ParseUser currentUser;
    private static boolean automaticUser;

    /** The logged-in user, else an anonymous unsaved one when automatic users are on, else null. */
    public static synchronized ParseUser getCurrentUser() {
        if (currentUser == null) {
            String objectId = Parse.prefs().getString(KEY_CURRENT_USER, null);
            if (objectId != null) {
                currentUser = new ParseUser();
                currentUser.objectId = objectId;
                // A user that is no longer on the backend stays without its fields
                currentUser.fetchInBackground();
            } else if (automaticUser) {
                currentUser = new ParseUser();
            }
        }
        return currentUser;
    }

    public static void enableAutomaticUser() {
        automaticUser = true;
    }

    public boolean isLinked(String authType) {
        JSONObject authData = getJSONObject("authData");
        return authData != null && authData.has(authType);
    }

    public static synchronized void logOut() {
        currentUser = null;
        Parse.prefs().edit().remove(KEY_CURRENT_USER).apply();
    }

    public static Task<Void> logOutInBackground() {
        logOut();
        return Task.forResult(null);
    }

    /**
     * Logs in the user linked to the auth data's "id" for this auth type, making a new one when
     * there is none, and keeps the auth data on it.
     */
    public static Task<ParseUser> logInWithInBackground(String authType, Map<String, String> authData) {
        try {
            ParseUser user = new ParseUser();
            JSONObject record = findLinked(authType, authData.get("id"));
            if (record != null) {
                user.fromRecord(record);
            }
            JSONObject links = user.getJSONObject("authData");
            if (links == null) {
                links = new JSONObject();
            }
            links.put(authType, new JSONObject(authData));
            user.put("authData", links);
            user.save();
            synchronized (ParseUser.class) {
                currentUser = user;
                Parse.prefs().edit().putString(KEY_CURRENT_USER, user.getObjectId()).apply();
            }
            return Task.forResult(user);
        } catch (ParseException | JSONException e) {
            return Task.forError(e);
        }
    }

    private static JSONObject findLinked(String authType, String id) throws ParseException {
        for (JSONObject record : Parse.getRecords()) {
            if (!"_User".equals(record.optString("className"))) {
                continue;
            }
            JSONObject authData = record.optJSONObject("fields").optJSONObject("authData");
            JSONObject link = authData == null ? null : authData.optJSONObject(authType);
            if (link != null && link.optString("id").equals(id)) {
                return record;
            }
        }
        return null;
    }
}
