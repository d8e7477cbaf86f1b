/*
 * Fetches the Google Play Services advertising ID and limit-ad-tracking flag on a background
 * thread. Before fetching, it seeds DeviceInfo from values cached in the "LRSDKIDFA"
 * SharedPreferences file. doInBackground records the start time, opens the preferences and keeps
 * the fetched Info in a field. onPostExecute then hands over to onAdvertisingIdFetched, which
 * writes both values to DeviceInfo and to the preferences when either differs from what is known.
 * The time and prefs fields are set only in doInBackground, so onAdvertisingIdFetched depends on
 * it having run first.
 */
package com.misavo.library.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.misavo.library.dev.Debug;

import java.util.Date;

/**
 * Encapsulates fetching the AdvertisingId and AdvertisingTrackingEnabled
 * values from GooglePlayServices.
 */

final class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {
    final Context context;
    AdvertisingIdClient.Info advertisingClient;
    long time;
    SharedPreferences prefs;

    AdvertisingIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        time = new Date().getTime();
        prefs = context.getSharedPreferences("LRSDKIDFA", 0);

        if(prefs.contains("advertisingId")) {
            DeviceInfo.advertisingId = prefs.getString("advertisingId", "");
            // If no flag was stored, the current DeviceInfo value stays as the default.
            DeviceInfo.limitAdTracking = prefs.getBoolean("limitAdTracking", DeviceInfo.limitAdTracking);
            Debug.v("Retrieved AdvertisingIdClient Info via SharedPreferences: IDFA=" + DeviceInfo.advertisingId + " optOut=" + DeviceInfo.limitAdTracking + " from Play Services.)");
        }

        try {
            // Any exception leaves advertisingClient null, which onAdvertisingIdFetched reports as
            // a failure.
            advertisingClient = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void result) {
        onAdvertisingIdFetched(result);
    }

    /**
     * Called after the Task fetches the IDFA.
     * <p>
     * Stores the fetched values when they differ from the known ones.
     */
    protected void onAdvertisingIdFetched(Void result) {
        // Elapsed milliseconds since doInBackground began, covering both the cache read and the
        // Play Services call.
        long duration = new Date().getTime() - time;
        if (advertisingClient != null) {
            String IDFA = advertisingClient.getId();
            Boolean optOut = advertisingClient.isLimitAdTrackingEnabled();
            Debug.d("Retrieved AdvertisingIdClient Info: IDFA=" + IDFA + " optOut=" + optOut + " from Play Services. (" + duration + "ms)");
            // Either value differing counts as a change: a cached ID with flag false against the
            // same ID fetched with flag true triggers a store.
            if (!DeviceInfo.advertisingId.equals(IDFA) || !optOut.equals(DeviceInfo.limitAdTracking)) {
                Debug.w("AdvertisingIdClient Info has changed.");
                DeviceInfo.advertisingId = IDFA;
                DeviceInfo.limitAdTracking = optOut;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("advertisingId", DeviceInfo.advertisingId);
                editor.putBoolean("limitAdTracking", DeviceInfo.limitAdTracking);
                // apply() commits the edit without blocking the calling thread.
                editor.apply();
                Debug.d("Storing AdvertisingIdClient Info");
            } else {
                Debug.d("AdvertisingIdClient Info has NOT changed.");
            }
        } else {
            Debug.e("Failed to retrieve AdvertisingIdClient Info from Play Services. (" + duration + "ms)");
        }
    }
}
