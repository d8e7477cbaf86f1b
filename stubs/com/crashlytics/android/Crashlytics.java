package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics (served by no registry here, and its crash report service is
 * not rebuilt): log lines and caught exceptions are written to the log.
 */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
