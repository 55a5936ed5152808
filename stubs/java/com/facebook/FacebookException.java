// Stand-in for the Facebook SDK's com.facebook.FacebookException in this build, not the real SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
