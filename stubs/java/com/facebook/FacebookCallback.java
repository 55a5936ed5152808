// Stand-in for the Facebook SDK's com.facebook.FacebookCallback in this build, not the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
