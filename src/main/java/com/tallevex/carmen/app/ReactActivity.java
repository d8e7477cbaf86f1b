/*
 * Hosts a React Native view that renders the JS component ProfileViewReact from the bundled asset.
 * It passes the remote username, the owner's stored username and a blocked flag as initial props.
 * Pause, resume, destroy and back events are forwarded to the ReactInstanceManager so the JS side
 * follows the Android lifecycle.
 */
package com.tallevex.carmen.app;

import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.utils.Log;

public class ReactActivity extends TalleVexBaseActivity implements DefaultHardwareBackBtnHandler {

    private static final String TAG = ReactActivity.class.getSimpleName();

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReactRootView = new ReactRootView(this);

        final ReactInstanceManagerBuilder managerBuilder = ReactInstanceManager.builder();
        managerBuilder.setApplication(getApplication());
        managerBuilder.setBundleAssetName("index.android.bundle");
        managerBuilder.setJSMainModulePath("index");
        managerBuilder.addPackage(new MainReactPackage());
        managerBuilder.setUseDeveloperSupport(false);
        managerBuilder.setInitialLifecycleState(LifecycleState.RESUMED);

        mReactInstanceManager = managerBuilder.build();

        // Defaults used when the starting intent has no extras or lacks a key: an empty username
        // and not blocked.
        String remoteUsername = "";
        boolean isUserBlocked = false;

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("username")) remoteUsername = getIntent().getExtras().getString("username");
            if (getIntent().hasExtra("blocked")) isUserBlocked = getIntent().getExtras().getBoolean("blocked");
        }

        Log.d(TAG, "onCreate" + " -> " + remoteUsername);

        Bundle options = new Bundle();
        options.putString("user", remoteUsername);
        options.putString("ownerUsername", CarmenApp.loadUsername());
        options.putBoolean("blocked", isUserBlocked);
        // The component name and the prop keys user, ownerUsername and blocked must match what the
        // JS bundle registers and reads.
        mReactRootView.startReactApplication(mReactInstanceManager, "ProfileViewReact", options);

        setContentView(mReactRootView);
    }

    /**
     * React Native calls this when the JS side does not handle a back press, falling through to
     * the normal activity back behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostResume(this, this);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // onHostDestroy runs before destroy, and both run before the activity's own teardown, so
        // the React instance is released first.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(this);
            mReactInstanceManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        if (mReactInstanceManager != null) {
            // Back goes to the JS side first; if JS does not consume it,
            // invokeDefaultOnBackPressed runs the normal path.
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens React Native's developer options dialog and consumes the event; other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
