// Stand-in for the Facebook SDK's com.facebook.FacebookSdk in this build, not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
