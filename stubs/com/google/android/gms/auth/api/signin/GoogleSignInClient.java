// Stand-in for the Google Sign-In SDK's client: silent sign-in answers the account that an
// earlier interactive sign-in kept; the sign-in intent carries a new local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** The kept account, or a failure with SIGN_IN_REQUIRED when there is none. */
    public Task<GoogleSignInAccount> silentSignIn() {
        SharedPreferences prefs = GoogleSignIn.prefs();
        String id = prefs.getString(GoogleSignIn.KEY_ID, null);
        if (id == null) {
            return GoogleSignIn.signInRequired();
        }
        return Tasks.forResult(
                new GoogleSignInAccount(id, prefs.getString(GoogleSignIn.KEY_ID_TOKEN, null)));
    }

    /** An intent whose extras hold a new account: a fresh id and ID token. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.KEY_ID, UUID.randomUUID().toString())
                .putExtra(GoogleSignIn.KEY_ID_TOKEN, UUID.randomUUID().toString());
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs().edit()
                .remove(GoogleSignIn.KEY_ID)
                .remove(GoogleSignIn.KEY_ID_TOKEN)
                .apply();
        return Tasks.forResult(null);
    }
}
