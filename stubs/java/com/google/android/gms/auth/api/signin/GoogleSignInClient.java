// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient in this
// build, not the real library: no Google page is shown and nothing goes over the network.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** An intent no activity answers; a test hands the activity its result (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
