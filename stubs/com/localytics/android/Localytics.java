package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics SDK's Localytics (served by no registry here, and its analytics and
 * in-app message service are not rebuilt): sessions, events and screens are written to the log.
 */
public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void openSession() {
        Log.d(TAG, "openSession");
    }

    public static void closeSession() {
        Log.d(TAG, "closeSession");
    }

    /**
     * There is no server to upload to.
     */
    public static void upload() {
        Log.d(TAG, "upload");
    }

    public static void tagEvent(String eventName) {
        Log.d(TAG, "tagEvent " + eventName);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + eventName + " " + attributes);
    }

    public static void tagScreen(String screen) {
        Log.d(TAG, "tagScreen " + screen);
    }

    /**
     * In-app messages come from the Localytics service, so none is ever shown here.
     */
    public static void setInAppMessageDisplayActivity(Activity activity) {
    }

    public static void clearInAppMessageDisplayActivity() {
    }

    public static void dismissCurrentInAppMessage() {
    }

    /**
     * Test mode needs the Localytics dashboard; no intent turns it on here.
     */
    public static boolean handleTestMode(Intent intent) {
        return false;
    }
}
