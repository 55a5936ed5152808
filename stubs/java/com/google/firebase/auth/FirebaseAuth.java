// Stand-in for Firebase's com.google.firebase.auth.FirebaseAuth in this build, not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }
}
