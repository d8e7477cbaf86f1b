package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (the Facebook sign-in service is not rebuilt here).
 * A login signs in the Facebook user that the settings (system properties) facebook.login.userId
 * and facebook.login.accessToken name; without them the login is cancelled. The outcome goes to
 * the registered callback on the main thread.
 */
public class LoginManager {

    public static final String USER_ID_PROPERTY = "facebook.login.userId";
    public static final String ACCESS_TOKEN_PROPERTY = "facebook.login.accessToken";

    private static LoginManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String userId = System.getProperty(USER_ID_PROPERTY);
                String token = System.getProperty(ACCESS_TOKEN_PROPERTY);
                if (userId == null || token == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(userId));
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
