package com.tallevex.carmen.backend;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.Log;

import java.io.IOException;

/**
 * Subscriber for GCM
 *
 */
public class RegistrationIntentService extends IntentService {
    private final static String TAG = RegistrationIntentService.class.getSimpleName();
    /**
     * Every device subscribes to these; each name gets the "/topics/" prefix, so "global" becomes
     * "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "###############onHandleIntent= ");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            subscribeTopics(token);
            // Saved only after every topic subscription returns; any exception before this point
            // skips the save.
            CarmenApp.saveGcmRegistrationId(token);

            Log.d(TAG,"Gcm Device registered, registration ID= "+token);
        } catch (Exception e) {
             e.printStackTrace();
        }


    }
    /**
     * Subscribe to any Gcm topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
