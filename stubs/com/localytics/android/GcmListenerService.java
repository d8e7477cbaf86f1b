package com.localytics.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the Localytics SDK's GcmListenerService (Localytics and play-services-gcm are served
 * nowhere): a service that is started with a push, as the action
 * com.google.android.c2dm.intent.RECEIVE with the sender in the extra "from" and the message data
 * in the other extras, and hands it to onMessageReceived. Localytics' own pushes (with the key
 * "ll") are only logged: its notification service is not rebuilt.
 */
public class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String TAG = "Localytics";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
        if (data != null && data.containsKey("ll")) {
            Log.d(TAG, "push from " + from + ": " + data.getString("ll"));
        }
    }
}
