/*
 * Shows one React Native component inside a fragment. onCreateView builds a ReactRootView and
 * starts the subclass's component, with its initial props, on the instance manager of the
 * application's React Native host; onDestroyView unmounts it.
 */
package com.tallevex.carmen.react;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.tallevex.carmen.CarmenApp;

/**
 * Hosts one React Native component in a ReactRootView, started on the application's shared
 * ReactInstanceManager. Subclasses name the component and give its initial props.
 */
public abstract class ReactFragment extends Fragment {

    private ReactRootView mReactRootView;

    public abstract String getMainComponentName();

    public Bundle getInitialProperties() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mReactRootView = new ReactRootView(getContext());
        // The cast means the hosting activity's application must be a CarmenApp, and the fragment
        // must be attached for getActivity to return it.
        mReactRootView.startReactApplication(
                ((CarmenApp) getActivity().getApplication()).getReactNativeHost().getReactInstanceManager(),
                getMainComponentName(),
                getInitialProperties());
        return mReactRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mReactRootView != null) {
            // Unmounting releases the component along with the view; clearing the field lets a
            // later onCreateView start a fresh one.
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
    }
}
