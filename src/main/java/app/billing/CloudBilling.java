/*
 * Static wrapper over the Parse SDK for purchases, accounts and backups. initialize must run
 * first: it stores the app id, opens the "spurchases" preferences and configures Parse against
 * whichever of two servers is named under "server". Network work returns Bolts tasks. On a
 * connection failure, fetchCurrentUser and loginWithCredentials flip the stored server and retry
 * once. login keeps the username and credentials in static fields so that an invalid session found
 * during fetchCurrentUser can be answered with a fresh login. Paid purchases are recorded locally
 * as purchase id mapped to installation id, which isOwnedBy compares against.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import bolts.Continuation;
import bolts.Task;

import java.util.List;
import java.util.Map;

import util.ParamMap;

@SuppressWarnings("unchecked")
public class CloudBilling {

    /**
     * Set by login and reused by fetchCurrentUser to log in again after an invalid session token;
     * null until login runs.
     */
    private static Map<String, String> credentials;
    /**
     * Null until initialize runs; holds the server name, the last sync time and one entry per
     * owned purchase id.
     */
    private static SharedPreferences prefs;
    private static String username;
    private static String appId;

    /**
     * Server_1 becomes Server_2 and any other stored value becomes Server_1; callers must call
     * Parse.setServer again for the change to take effect.
     */
    @SuppressLint("ApplySharedPref")
    private static void toggleServer() {
        String newServer;
        if (TextUtils.equals(getServerName(), "Server_1")) {
            newServer = "Server_2";
        } else {
            newServer = "Server_1";
        }
        prefs.edit().putString("server", newServer).commit();
    }

    static void onServerError() {
        toggleServer();
    }

    /**
     * Resolves true if at least one returned purchase is paid, recording every paid one as owned
     * by this installation; an empty appId resolves false without a network call.
     */
    public static Task<Boolean> restorePurchases(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return Task.forResult(false);
        }
        Map<String, Object> params = new ParamMap<>();
        params.put("appId", appId);
        return ParseCloud.callFunctionInBackground("getAppPurchases", params).onSuccessTask(
            new Continuation<Object, Task<Boolean>>() {
                @Override
                public Task<Boolean> then(Task<Object> task) throws Exception {
                    // Each entry must carry a Boolean paid flag; a null flag throws on unboxing,
                    // which faults the returned task.
                    List<Map<String, Object>> result = (List<Map<String, Object>>) task.getResult();
                    boolean hasPurchase = false;
                    for (Map<String, Object> object : result) {
                        if ((Boolean) object.get("paid")) {
                            savePurchaseOwner((String) object.get("purchaseId"));
                            hasPurchase = true;
                        }
                    }
                    return Task.forResult(hasPurchase);
                }
            });
    }

    /**
     * Fails unless the current user is linked to Google; otherwise refreshes that user from the
     * server.
     */
    public static Task<ParseUser> ensureUser() {
        if (!isGoogleLinked()) {
            return Task.forError(new RuntimeException("User not logged id"));
        }
        return fetchCurrentUser(true);
    }

    /**
     * Resolves false with no server call when no Google-linked user exists; otherwise true once
     * the deleteAccount function succeeds, or a fault if it fails.
     */
    public static Task<Boolean> deleteAccount() {
        if (!isGoogleLinked()) {
            return Task.forResult(false);
        }
        return ParseCloud
            .callFunctionInBackground("deleteAccount", new ParamMap<String, Object>())
            .onSuccessTask(new Continuation<Object, Task<Boolean>>() {
                @Override
                public Task<Boolean> then(Task<Object> task) throws Exception {
                    return Task.forResult(true);
                }
            });
    }

    private static void saveSyncTime() {
        prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).apply();
    }

    /**
     * Parse is pointed at the stored server before each attempt, so the retry after onServerError
     * goes to the other server.
     */
    private static Task<ParseUser> fetchCurrentUser(boolean retry) {
        Parse.setServer(getServerUrl());
        return ParseUser.getCurrentUser().fetchInBackground().continueWithTask(
            new Continuation<ParseObject, Task<ParseUser>>() {
                @Override
                public Task<ParseUser> then(Task<ParseObject> task) throws Exception {
                    if (task.isFaulted()) {
                        ParseException error = (ParseException) task.getError();
                        // An invalid session logs the local user out and, if login has stored
                        // credentials, replaces it with a fresh login; without credentials the
                        // error is returned.
                        if (error.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            ParseUser.logOut();
                            if (credentials != null) {
                                return ParseUser.logInWithInBackground(username, credentials);
                            }
                        } else if (error.getCode() == ParseException.CONNECTION_FAILED) {
                            onServerError();
                            // retry is true only on the first call, so at most two attempts are
                            // made, one per server.
                            return retry ? fetchCurrentUser(false) : Task.forError(error);
                        }
                        return Task.forError(error);
                    }
                    // Only a successful fetch records the sync time; the re-login branch above
                    // does not.
                    saveSyncTime();
                    return Task.forResult((ParseUser) task.getResult());
                }
            });
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Returns the first Backup row matching the current user and the app id given to initialize.
     */
    public static Task<BackupRecord> fetchBackup() {
        if (!isGoogleLinked()) {
            return Task.forError(new RuntimeException("User not logged id"));
        }
        ParseQuery<BackupRecord> query = ParseQuery.getQuery(BackupRecord.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("app", getAppId());
        return query.getFirstInBackground();
    }

    /**
     * Resolves null, not an error, when either id is empty or when getInvoice does not report
     * result true; otherwise the pair is (url, encodedInvoice). price is sent only when non-null.
     */
    public static Task<Pair<String, String>> fetchInvoice(String appId, String purchaseId,
        Integer price) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(purchaseId)) {
            return Task.forResult(null);
        }
        Map<String, Object> params = new ParamMap<>();
        params.put("appId", appId);
        params.put("purchaseId", purchaseId);
        if (price != null) {
            params.put("price", price);
        }
        return ParseCloud.callFunctionInBackground("getInvoice", params).onSuccessTask(
            new Continuation<Object, Task<Pair<String, String>>>() {
                @Override
                public Task<Pair<String, String>> then(Task<Object> task) throws Exception {
                    Map<String, Object> result = (Map<String, Object>) task.getResult();

                    // A missing result key is handled the same as false.
                    Boolean success = (Boolean) result.get("result");
                    if (success != null && success) {
                        String invoice = (String) result.get("url");
                        String html = (String) result.get("encodedInvoice");
                        return Task.forResult(new Pair<>(invoice, html));
                    }

                    return Task.forResult(null);
                }
            });
    }

    public static long getLastSyncTime() {
        // 0 until a user fetch has succeeded.
        return prefs.getLong("last_sync_time", 0);
    }

    private static String getServerUrl() {
        // Only the exact name Server_1 selects the first URL; any other value selects the second.
        return TextUtils.equals(getServerName(), "Server_1") ?
            "https://cloud-one.example:1338/parse" :
            "https://cloud-two.example:1339/parse";
    }

    private static String getServerName() {
        return prefs.getString("server", "Server_1");
    }

    public static void initialize(Context context, String appId) {
        CloudBilling.appId = appId;

        // prefs must be set before getServerUrl is called below, since that method reads it.
        prefs = context.getSharedPreferences("spurchases", Context.MODE_PRIVATE);

        Parse.enableLocalDatastore(context);
        ParseObject.registerSubclass(BackupRecord.class);
        Parse.initialize(new Parse.Configuration
            .Builder(context)
            .applicationId("YOUR_PARSE_APP_ID")
            .server(getServerUrl())
            .enableLocalDataStore()
            .build());

        // With automatic users, getCurrentUser returns an anonymous user before any login, which
        // is why callers test for the google link rather than only for a user.
        ParseUser.enableAutomaticUser();

        // New objects default to no public read access; the true flag also grants the current user
        // access to them.
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(false);
        ParseACL.setDefaultACL(defaultACL, true);
    }

    public static boolean isGoogleLinked() {
        // Any exception from the SDK is logged and treated as not linked.
        try {
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) {
                return false;
            }
            return user.isLinked("google");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A purchase counts as owned when its stored value equals either the current user's object id
     * or this installation's id; savePurchaseOwner writes only the installation id.
     */
    public static boolean isOwnedBy(String purchaseId) {
        try {
            ParseObject user = ParseUser.getCurrentUser();
            if (user != null && TextUtils.equals(
                prefs.getString(purchaseId, ""), user.getObjectId())) {
                return true;
            }
            return TextUtils.equals(
                prefs.getString(purchaseId, ""),
                ParseInstallation.getCurrentInstallation().getInstallationId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves null without logging out when no Google-linked user exists.
     */
    public static Task<Void> logout() {
        if (!isGoogleLinked()) {
            return Task.forResult(null);
        }
        return ParseUser.logOutInBackground();
    }

    /**
     * On a connection failure it switches server and retries once; any other result, error or
     * success, is passed through unchanged.
     */
    private static Task<ParseUser> loginWithCredentials(boolean retry) {
        Parse.setServer(getServerUrl());
        return ParseUser.logInWithInBackground(username, credentials).continueWithTask(
            new Continuation<ParseUser, Task<ParseUser>>() {
                @Override
                public Task<ParseUser> then(Task<ParseUser> task) {
                    if (task != null && task.isFaulted()) {
                        ParseException error = (ParseException) task.getError();

                        if (error.getCode() == ParseException.CONNECTION_FAILED) {
                            onServerError();
                            return retry ? loginWithCredentials(false) : task;
                        }
                    }
                    return task;
                }
            });
    }

    /**
     * Credentials are stored before the linked check, so fetchCurrentUser can later use them for
     * session recovery even when this call returns the existing user.
     */
    public static Task<ParseUser> login(String user, Map<String, String> data) {
        username = user;
        credentials = data;
        if (isGoogleLinked()) {
            return Task.forResult(ParseUser.getCurrentUser());
        }
        return loginWithCredentials(true);
    }

    /**
     * Keys are raw purchase ids in the same preferences file as server and last_sync_time.
     */
    private static void savePurchaseOwner(String purchaseId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(purchaseId, ParseInstallation.getCurrentInstallation().getInstallationId());
        editor.commit();
    }
}
