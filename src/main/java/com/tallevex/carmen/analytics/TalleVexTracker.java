package com.tallevex.carmen.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.utils.Log;

/**
 * TalleVex tracker implementations
 */
public class TalleVexTracker {
    private final static String TAG = "[ANALYTICS]" + TalleVexTracker.class.getSimpleName();

    private static TalleVexTracker tracker;
    /**
     * Static and assigned only in the constructor, so it is null until getInstance has run once.
     */
    private static Tracker appTracker;

    /**
     * Default private constructor for singleton pattern
     */
    private TalleVexTracker() {
        // Needs the application instance to exist already, because this runs on the first
        // getInstance call.
        appTracker = CarmenApp.getInstance().getTracker(CarmenApp.TrackerName.APP_TRACKER);
        // Turns on advertising id collection for every hit this tracker sends.
        appTracker.enableAdvertisingIdCollection(true);
    }


    /**
     * Instance getter for TalleVexTracker
     *
     * @return TalleVexTracker instance for global use with singleton pattern
     */
    public static TalleVexTracker getInstance() {
        if (tracker == null) {
            tracker = new TalleVexTracker();
        }

        return tracker;
    }


    /**
     * API call for registration success event
     */
    public void regSuccess(String countryCode) {
        Log.d(TAG, "regSuccess called! + [" + countryCode + "]");
        sendTrackerEvent("Reg", "Registration Success", countryCode);
    }

    /**
     * API call for registration fail event
     */
    public void regFail(String countryCode) {
        Log.d(TAG, "regFail called! + [" + countryCode + "]");
        sendTrackerEvent("Reg", "Registration Fail", countryCode);

    }

    /**
     * API call for feedback submitted event
     */
    public void feedbackSubmitted(int rating) {
        Log.d(TAG, "feedbackSubmitted called! + [" + rating + "]");
        // The rating goes out twice: in the label, e.g. "Rating: 4", and as the numeric event
        // value 4.
        sendTrackerEvent("Feedback", "Feedback Submitted", "Rating: " + rating, rating);

    }

    /**
     * API call for received moment event
     */
    public void momentInviteReceived() {
        Log.d(TAG, "momentInviteReceived called!");
        sendTrackerEvent("Moment", "Received moment", "Received");
    }

    /**
     * API call for missed moment event
     */
    public void momentMissed() {
        Log.d(TAG, "momentMissed called!");
        sendTrackerEvent("Moment", "Missed Moment", "Missed");
    }

    /**
     * API call for moment log item view event
     */
    public void momenItemView(String status) {
        Log.d(TAG, "momenItemView called! [" + status + "]");
        sendTrackerEvent("Moment", "Moment log item view", status);

    }

    /**
     * Sends an event to the tracker
     *
     * @param category tracker event category
     * @param action   tracker event action
     * @param label    tracker event label
     * @param value    optional event value
     */

    private void sendTrackerEvent(String category, String action, String label, long... value) {
        Log.d(TAG, "sendTrackerEvent called!");
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Every category gets the prefix, e.g. "Reg" becomes "TALLEVEX - Reg".
        builder.setCategory("TALLEVEX - " + category);
        builder.setAction(action);
        builder.setLabel(label);

        // The value is set only when exactly one is passed. Zero values, or more than one, leave
        // it unset.
        if (value.length == 1) {
            builder.setValue(value[0]);
        }
        appTracker.send(builder.build());
    }

}
