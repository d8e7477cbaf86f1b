package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * Stand-in for Firebase Authentication's FirebaseUser: the signed-in user. Its ID token is the
 * setting (system property) firebase.auth.idToken, read at each request; without it the request
 * fails.
 */
public class FirebaseUser {

    public static final String ID_TOKEN_PROPERTY = "firebase.auth.idToken";

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String idToken = System.getProperty(ID_TOKEN_PROPERTY);
        if (idToken == null) {
            return Tasks.forException(new IllegalStateException("No ID token for user " + uid));
        }
        return Tasks.forResult(new GetTokenResult(idToken, Collections.<String, Object>emptyMap()));
    }
}
