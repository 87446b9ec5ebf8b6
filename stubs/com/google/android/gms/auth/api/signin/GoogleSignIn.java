// Stand-in for the Google Sign-In SDK (play-services-auth): signs in a local account on this
// device, kept in the app's SharedPreferences, instead of asking Google's sign-in service.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Keys of the account both in the sign-in intent and in the preferences. */
    static final String KEY_ID = "id";
    static final String KEY_ID_TOKEN = "id_token";

    /** The app whose client was made last; it keeps the signed-in account. */
    private static Context context;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        context = activity.getApplicationContext();
        return new GoogleSignInClient();
    }

    /** Reads the account from the sign-in result and keeps it as the signed-in account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(KEY_ID);
        if (id == null) {
            return signInRequired();
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(KEY_ID_TOKEN));
        prefs().edit()
                .putString(KEY_ID, account.getId())
                .putString(KEY_ID_TOKEN, account.getIdToken())
                .apply();
        return Tasks.forResult(account);
    }

    static SharedPreferences prefs() {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
