// Stand-in for the Facebook SDK's com.facebook.CallbackManager in this build, not the real SDK.
// The stand-in LoginManager answers its callback at once, so no activity result is ever for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
