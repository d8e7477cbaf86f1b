package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (the analytics service is not rebuilt here): a hit is
 * written to the log with the tracking id, instead of being sent.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /**
     * There is no advertising id to collect here.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        Log.d(TAG, "hit " + sent);
    }
}
