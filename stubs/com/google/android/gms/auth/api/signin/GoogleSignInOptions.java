// Stand-in for the Google Sign-In SDK's options: the local account needs none of them, so the
// builder only keeps the calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
