/*
 * When the instance ID token is refreshed, starts RegistrationIntentService so that a new token is
 * fetched, saved and subscribed to topics again.
 */
package com.tallevex.carmen.backend;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.tallevex.carmen.utils.Log;

public class LRInstanceIdListenerService extends InstanceIDListenerService {
    private final static String TAG = LRInstanceIdListenerService.class
            .getSimpleName();
    @Override
    public void onTokenRefresh() {
        Log.d(TAG,"###############onTokenRefresh= ");
         Intent intent = new Intent(this, RegistrationIntentService.class);
         startService(intent);
    }


}
