package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is served nowhere, and the
 * sign-in service is not rebuilt here). The signed-in user is the one the setting (system
 * property) firebase.auth.uid names; without it nobody is signed in.
 */
public class FirebaseAuth {

    public static final String UID_PROPERTY = "firebase.auth.uid";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty(UID_PROPERTY);
        return uid != null ? new FirebaseUser(uid) : null;
    }
}
