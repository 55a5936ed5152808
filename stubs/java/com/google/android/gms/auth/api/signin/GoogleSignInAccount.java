// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount in this
// build, not the real library. Made by GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
