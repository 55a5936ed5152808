// Stand-in for the Facebook SDK's com.facebook.login.LoginManager in this build, not the real SDK:
// no Facebook page is shown and nothing goes over the network.
//
// logInWithReadPermissions answers the registered callback at once, as set by the static
// setStandInAnswer(userId, errorMessage), which only tests call:
//   errorMessage != null  -> onError(new FacebookException(errorMessage))
//   userId != null        -> onSuccess with the AccessToken "stand-in-token-" + userId
//   both null (default)   -> onCancel()
// The setting is static and outlives a test: reset it with setStandInAnswer(null, null).
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private static String standInUserId;
    private static String standInError;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public static void setStandInAnswer(String userId, String errorMessage) {
        standInUserId = userId;
        standInError = errorMessage;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        if (standInError != null) {
            callback.onError(new FacebookException(standInError));
        } else if (standInUserId != null) {
            callback.onSuccess(new LoginResult(new AccessToken("stand-in-token-" + standInUserId)));
        } else {
            callback.onCancel();
        }
    }

    public void logOut() {
    }
}
