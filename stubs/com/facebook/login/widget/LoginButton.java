package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;

import java.util.Collections;

/**
 * Stand-in for the Facebook SDK's LoginButton: a button that logs in through LoginManager for the
 * fragment it was given.
 */
public class LoginButton extends Button {

    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, Collections.<String>emptyList());
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
