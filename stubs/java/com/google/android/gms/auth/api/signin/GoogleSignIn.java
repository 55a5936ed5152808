// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn in this build,
// not the real library: no Google page is shown and nothing goes over the network.
//
// GoogleSignInClient.getSignInIntent() returns an Intent with the action ACTION_SIGN_IN; the app
// starts it for a result and a test hands back the result Intent. getSignedInAccountFromIntent
// reads that Intent's extras:
//   EXTRA_STATUS_CODE ("stand_in.google.status_code", int)  -> fails with ApiException(that code),
//                                                              e.g. 12501 SIGN_IN_CANCELLED
//   EXTRA_ID_TOKEN ("stand_in.google.id_token", String)     -> the account, with the id from
//                                                              EXTRA_ID ("stand_in.google.id")
//   no Intent, or neither extra                              -> fails with ApiException(12501)
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "stand_in.google.SIGN_IN";
    public static final String EXTRA_STATUS_CODE = "stand_in.google.status_code";
    public static final String EXTRA_ID_TOKEN = "stand_in.google.id_token";
    public static final String EXTRA_ID = "stand_in.google.id";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_STATUS_CODE)) {
            return new Task<>(null, new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, 0)));
        }
        if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN)), null);
    }
}
