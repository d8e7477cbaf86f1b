package com.tallevex.carmen.analytics;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.utils.Log;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

/**
 * TalleVex tracker implementations with Localytics
 */
public class TalleVexLocalytics {
    /**
     * Event names and attribute keys below are sent exactly as written, so renaming one starts a
     * separate series in the reports.
     */
    private final static String TAG = "[ANALYTICS]" + TalleVexLocalytics.class.getSimpleName();


    /**
     * Created on first use; the class keeps no per-instance state, so every instance sends the
     * same events.
     */
    private static TalleVexLocalytics tracker;

    /**
     * Instance getter for TalleVexLocalytics
     *
     * @return TalleVexLocalytics instance for global use with singleton pattern
     */
    public static TalleVexLocalytics getInstance() {
        if (tracker == null) {
            tracker = new TalleVexLocalytics();
        }

        return tracker;
    }

    /**
     * API call for registration success event
     */
    public void regSuccess(String countryCode) {
        Log.d(TAG, "regSuccess called! + [" + countryCode + "]");
        // The country code is sent as given, with no check for null or empty.
        sendTrackerEvent("Registration Success", "Country Code", countryCode);
    }

    /**
     * API call for registration fail event (invoked by firebase phone number registration)
     *
     * @param phoneNumber - phone number whose country code is unknown
     */
    public void regFailFirebaseCountryCode(String phoneNumber) {

        Log.d(TAG, "regFailFirebaseCountryCode -> phoneNumber: " + phoneNumber);
        // The whole phone number is sent as the attribute value, since its country code could not
        // be worked out.
        sendTrackerEvent("Registration Fail", "[FIREBASE] Unknown country code", phoneNumber);
    }

    /**
     * API call for firebase, empty phone number field
     */
    public void regFailFirebaseEmptyPhoneNumber() {

        Log.d(TAG, "regFailFirebaseEmptyPhoneNumber");
        // The three Firebase failures share the key "[FIREBASE] error" and differ only by value,
        // so they group under one attribute.
        sendTrackerEvent("Registration Fail", "[FIREBASE] error", "Empty phone number");
    }

    /**
     * API call for event firebase auth fails caused by no network connection
     */
    public void regRegFailFirebaseNoNetwork() {

        Log.d(TAG, "regRegFailFirebaseNoNetwork");
        sendTrackerEvent("Registration Fail", "[FIREBASE] error", "No network");
    }

    /**
     * API call for event auth fails caused by unknown firebase error
     */
    public void regRegFailFirebaseUnknownError() {

        Log.d(TAG, "regRegFailFirebaseUnknownError");
        sendTrackerEvent("Registration Fail", "[FIREBASE] error", "Unknown error");
    }

    /**
     * API call for feedback submitted event
     */
    public void feedbackSubmitted(String rating) {
        Log.d(TAG, "feedbackSubmitted called! + [" + rating + "]");
        sendTrackerEvent("Feedback Submitted", "Rating", rating);

    }

    /**
     * API call for invite friend event
     *
     * @param method invite method
     * @param source invite source
     */
    public void inviteFriendSent(String method, String source) {
        Log.d(TAG, "inviteFriendSent -> method: " + method + ", source: " + source);
        // Attributes go into a map, so their order here does not matter.
        sendTrackerEvent("Invite friend", "Method", method, "Source", source);
    }

    /**
     * API call to add a friend event
     *
     * @param method add friend method
     * @param source add friend source
     */
    public void addFriend(String method, String source) {
        Log.d(TAG, "addFriend called! + [" + method + "][" + source + "]");

        sendTrackerEvent("Add Friend", "Method", method, "Source", source);

    }

    /**
     * API call to Social Network Connected event
     *
     * @param method  connect method
     * @param result  connect result
     * @param context connect source
     */
    public void socialNetworkConnect(String method, String result, String context) {
        Log.d(TAG, "socialNetworkConnected called! + [" + method + "][" + result + "][" + context + "]");
        sendTrackerEvent("Connect", "Method", method, "Result", result, "Source", context);
    }

    /**
     * API call for list of friends item event
     *
     * @param friendCount amount of friends
     */
    public void listFriendsCount(String friendCount) {
        Log.d(TAG, "listFriendsCount called! + [" + friendCount + "]");

        sendTrackerEvent("List of friends", "FriendList Count", friendCount);
    }

    /**
     * API call for share moment event
     *
     * @param momentTag        moment tag
     * @param momentInviteeNum amount of friends which will receive a moment
     * @param isAllSchools     whether the moment is shared with all schools
     */
    public void momentShared(String momentTag, int momentInviteeNum, boolean isAllSchools) {
        Log.d(TAG, "momentShared -> tag: " + momentTag + ", Moment Invitee Count: " +
                momentInviteeNum + ", All Schools: " + isAllSchools);
        // Attributes are String-only, so the count and flag are converted, e.g. 3 and true become
        // "3" and "true".
        sendTrackerEvent("Share moment", "Moment Tag", momentTag, "Moment Invitee Count",
                String.valueOf(momentInviteeNum), "All Schools", Boolean.toString(isAllSchools));
    }

    /**
     * API call for live views on moment event
     *
     * @param momentTag       moment tag
     * @param liveViewsNum    amount of live views
     * @param momentTypeLabel moment type label
     */
    public void totalLiveViews(String momentTag, String liveViewsNum, String momentTypeLabel) {
        Log.d(TAG, "totalLiveViews -> tag: " + momentTag + ", liveViewsCount: " +
                liveViewsNum + ", momentType: " + momentTypeLabel);
        sendTrackerEvent("Total Live Views", "Moment Tag", momentTag,
                "Live Views Count", liveViewsNum, "Moment Type", momentTypeLabel);
    }

    /**
     * API call to track time which you spent joining moments event
     *
     * @param totalMinutes total minutes viewed
     */
    public void totalMinutesViewed(String totalMinutes) {
        Log.d(TAG, "Total Minutes Viewed -> Total Minutes: " + totalMinutes);
        sendTrackerEvent("Total Minutes Viewed", "Total Minutes", totalMinutes);
    }

    /**
     * API call to track joiners spent in moment event
     *
     * @param minutes in String how much time user stayed as Joiners
     * @param momentTypeLabel moment type label
     */
    public void trackJoiners(String minutes, String momentTypeLabel) {
        Log.d(TAG, "Moment Joiners -> minutes: " + minutes);
        sendTrackerEvent("Moment Joiners", "Duration", minutes, "Moment Type", momentTypeLabel);
    }

    /**
     * API call for a published moment
     *
     * @param momentTag         moment tag
     * @param viewerCount       amount of viewers
     * @param joinerCount       amount of joiners
     * @param duration          moment duration
     * @param momentTypeLabel   moment type label
     * @param startedMomentFrom where the moment was started from
     */
    public void momentCompleted(String momentTag, String viewerCount, String joinerCount,
                                String duration, String momentTypeLabel, String startedMomentFrom) {
        Log.d(TAG, "Published Moment -> tag: " + momentTag + ", viewerCount: " + viewerCount
                + ", joinerCount: " + joinerCount + ", duration: " + duration + ", momentType: "
                + momentTypeLabel + ", startedFrom: " + startedMomentFrom);

        // Six pairs give six attributes; the key "startedFrom" is sent with this casing.
        sendTrackerEvent("Published Moment", "Joiners Count", joinerCount,
                "Viewer Count", viewerCount, "Moment Tag", momentTag, "Duration", duration,
                "Moment Type", momentTypeLabel, "startedFrom", startedMomentFrom);
    }

    /**
     * API call for a moment without friends event
     */
    public void noFriendsMoment() {
        Log.d(TAG, "noFriendsMoment");
        // No pairs, so this goes out as a bare event with no attributes.
        sendTrackerEvent("No Friends Moment");
    }

    /**
     * API call for first use event
     */
    public void useFirstTime() {
        Log.d(TAG, "useFirstTime called!");
        sendTrackerEvent("First use");
    }

    /**
     * API call for missed moment event
     *
     * @param momentInvitation MomentInvitationInfo instance of the missed moment
     */
    public void momentMissed(MomentInvitationInfo momentInvitation) {
        // Private wins over group: a private invitation is "Friends" even with a group id, and
        // "School" is the fallback when neither applies. The invitation must not be null.
        String momentTypeLabel = "School";

        if (momentInvitation.isPrivateMoment()) {
            momentTypeLabel = "Friends";

        } else if (momentInvitation.getGroupId() != null) {
            momentTypeLabel = "Group";
        }

        Log.d(TAG, "momentMissed -> MOMENT_TYPE: " + momentTypeLabel);
        sendTrackerEvent("Missed Moment", "Moment Type", momentTypeLabel);
    }

    /**
     * API call for moment log item view event
     */
    public void momenItemView(String status) {
        Log.d(TAG, "momenItemView called! [" + status + "]");
        sendTrackerEvent("Moment log item view", "Moment Status", status);

    }

    /**
     * API call for game start
     * @param gameTypeLabel game type label
     */
    public void sendGameStarted(String gameTypeLabel) {
        Log.d(TAG, "sendGameStarted() -> gameType: " + gameTypeLabel);
        sendTrackerEvent("Game started", "Game Type", gameTypeLabel);
    }

    /**
     * API call for no challenge on game start
     * @param gameTypeLabel game type label
     */
    public void sendGameNoChallenges(String gameTypeLabel) {
        Log.d(TAG, "sendGameNoChallenges() -> gameType: " + gameTypeLabel);
        sendTrackerEvent("Game no challenges", "Game Type", gameTypeLabel);
    }

    /**
     * API call for game end
     * @param gameType game type label
     * @param timePlayed time played
     * @param numberOfPlayers how many players did play
     * @param numberOfRounds how many rounds did play
     */
    public void sendGameEnded(String gameType, String timePlayed, String numberOfPlayers, String numberOfRounds) {
        Log.d(TAG, "sendGameEnded() -> gameType: " + gameType + "; timePlayed: " + timePlayed + "; numberOfPlayers: " + numberOfPlayers + "; numberOfRounds: " + numberOfRounds);

        sendTrackerEvent("Game Ended", "Game Type", gameType,
                "time played", timePlayed,
                "Number of players", numberOfPlayers,
                "Number Of Rounds", numberOfRounds
        );
    }

    /**
     * API call for game creation
     * @param gameTypeLabel game type label
     */
    public void sendGameCreated(String gameTypeLabel) {
        Log.d(TAG, "sendGameCreated() -> gameType: " + gameTypeLabel);
        sendTrackerEvent("Game created", "Game Type", gameTypeLabel);
    }

    /**
     * API call for buy hearts event
     * @param eventSource event source
     * @param productId product id
     */
    public void sendBuyHeartsEvent(String eventSource, String productId){
        Log.d(TAG, "sendProductPurchased -> source: " + eventSource + "; product: " + productId);
        sendTrackerEvent("Buy hearts", "Source", eventSource, "Product", productId);
    }

    /**
     * API call for buy hearts error event
     * @param eventSource event source
     * @param productId product id
     * @param error error description
     */
    public void sendBuyHeartsErrorEvent(String eventSource, String productId, String error) {
        Log.d(TAG, "sendBuyHeartsErrorEvent -> source: " + eventSource + "; product: " + productId + "; error: " + error);
        // The username is read when the error is sent and attached as a fourth attribute.
        sendTrackerEvent("Buy hearts error", "Source", eventSource, "Product", productId, "Error", error, "Username", CarmenApp.loadUsername());
    }

    /**
     * API call for use hearts event
     * @param itemUsingHearts item which is using hearts
     */
    public void sendUseHeartsEvent(String itemUsingHearts) {
        Log.d(TAG, "sendUseHeartsEvent -> item: " + itemUsingHearts);
        sendTrackerEvent("Use hearts", "Item", itemUsingHearts);
    }

    /**
     * API call for use hearts error
     * @param itemUsingHearts item which is using hearts
     * @param error error description
     */
    public void sendUseHeartsErrorEvent(String itemUsingHearts, String error) {
        Log.d(TAG, "sendUseHeartsErrorEvent -> item: " + itemUsingHearts);
        sendTrackerEvent("User hearts error", "Item", itemUsingHearts, "Error", error);
    }

    /**
     * API call to generate a Localytics event
     *
     * @param eventName   Name of the event
     * @param keyValueArr Additional values bundled with keys in a pair with "," in between e.g. "Key1", "Value1", "Key2", "Value2"
     */
    private void sendTrackerEvent(String eventName, String... keyValueArr) {
        // Pairs are read as key, value. With no pairs the event is tagged by name only. With an
        // odd count nothing is sent at all.
        if (keyValueArr.length == 0) {
            Localytics.tagEvent(eventName);
        } else if (keyValueArr.length % 2 == 0) {
            Map<String, String> attributes = new HashMap<>();
            for (int i = 0; i < keyValueArr.length; i += 2) {
                // Example: ("Method", "sms", "Source", "menu") gives {Method=sms, Source=menu}. A
                // repeated key keeps its last value.
                attributes.put(keyValueArr[i], keyValueArr[i + 1]);
            }
            Localytics.tagEvent(eventName, attributes);
        }
    }

    /**
     * Localytics contribution to tracking the user flow
     *
     * @param screenName Screen shown to the user
     */
    public void trackFlow(String screenName) {
        // Tags a screen view rather than an event, and writes no debug log.
        Localytics.tagScreen(screenName);
    }
}
