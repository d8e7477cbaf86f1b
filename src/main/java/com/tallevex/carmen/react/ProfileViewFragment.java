/*
 * Builds a React-backed fragment for viewing a user's profile. newInstance packs the profile flags
 * and the stored owner username into the fragment's argument bundle. getInitialProperties hands
 * that same bundle to the React component named by getMainComponentName as its initial props, so
 * the keys written here are the prop names the React side receives.
 */
package com.tallevex.carmen.react;

import android.os.Bundle;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.utils.Log;

public class ProfileViewFragment extends ReactFragment {

    private static final String TAG = ProfileViewFragment.class.getSimpleName();

    public static ProfileViewFragment newInstance(String username, boolean isBlocked, boolean isFriend, boolean isKickEnabled, boolean isReportEnabled) {
        Log.d(TAG, "ProfileViewFragment -> newInstance -> username: " + username + "; blocked: " + isBlocked);
        ProfileViewFragment fragment = new ProfileViewFragment();
        Bundle args = new Bundle();
        args.putString("user", username);
        args.putBoolean("blocked", isBlocked);
	    args.putBoolean("isFriend", isFriend);
        args.putBoolean("isKickEnabled", isKickEnabled);
        args.putBoolean("isReportEnabled", isReportEnabled);
        // The owner username is read when the fragment is created, not when it is shown.
        args.putString("ownerUsername", CarmenApp.loadUsername());
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public String getMainComponentName() {
        String name = "ProfileViewReact";
        Log.d(TAG, "getMainComponentName -> " + name);
        return name;
    }

    @Override
    public Bundle getInitialProperties() {
        // No copy is made, so any later change to the arguments also reaches the props.
        Bundle initialParams = getArguments();
        Log.d(TAG, "getInitialProperties -> " + initialParams);
        return initialParams;
    }
}
