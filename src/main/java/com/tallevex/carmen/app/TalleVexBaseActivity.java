package com.tallevex.carmen.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. It tells whether the screen is in the foreground, between onResume
 * and onPause, when fragment transactions can still be committed with a state check. CarmenApp
 * follows the current and last known activity through its lifecycle callbacks.
 */
public class TalleVexBaseActivity extends AppCompatActivity {

    private boolean activityVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        super.onPause();
    }

    protected boolean isActivityVisible() {
        return activityVisible;
    }
}
