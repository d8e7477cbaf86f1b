/*
 * Publishes a moment session to school, country and game-of-the-day channels as a persisted,
 * network-bound job, then turns the server's reply into app events and toasts. As in the other
 * publish jobs, a class-wide counter numbers each instance, and only the most recently built one
 * sends its request. onRun nests the school fields and invitation types under one object, puts the
 * three channel-id lists and the user and session data beside it, and queues a Volley POST. The
 * reply handler reads four optional fields in a fixed order. It trims the caller's channel-name
 * set before reporting which channels the moment was shared on.
 */
package com.tallevex.carmen.jobs;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishMomentToSchoolRequestJob extends Job {

    private static final String TAG = PublishMomentToSchoolRequestJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;
    /**
     * Holds the caller's set itself, since the constructors store the reference without copying,
     * so the removals made in the reply handler also change the caller's set.
     */
    private HashSet<String> channelNamesList;
    private JsonObjectRequest publishMomentToSchoolRequest;
    /**
     * These four default to empty strings, so a job built with the shorter constructor still sends
     * every key of the school object, each with an empty value.
     */
    private String schoolId = "";
    private String gradeId = "";
    private String classId = "";
    private String schoolName = "";
    private String firebaseToken;
    private String userName;
    private String sessionId;
    private int[] typeOfInvitationArray;
    private String[] allSchoolChannelsIds;
    private String[] allCountryChannelsIds;
    private String[] gameOfTheDayChannelsIds;
    private JSONObject jsonBody;
    private boolean isAGame;
    private long currentMomentHeartsCount;
    private int premiumPrice;

    public PublishMomentToSchoolRequestJob(String firebaseToken, String userName, String sessionId, int[] typeOfInvitationArray, String[] allSchoolChannelsIds, String[] allCountryChannelsIds, String[] gameOfTheDayChannelsIds, long currentMomentHeartsCount, int premiumPrice, boolean isAGame, HashSet<String> channelNamesList) {
        super(createParams("publish_moment_school"));
        this.id = jobCounter.incrementAndGet();
        this.firebaseToken = firebaseToken;
        this.userName = userName;
        this.sessionId = sessionId;
        this.typeOfInvitationArray = typeOfInvitationArray;
        this.allSchoolChannelsIds = allSchoolChannelsIds;
        this.allCountryChannelsIds = allCountryChannelsIds;
        this.gameOfTheDayChannelsIds = gameOfTheDayChannelsIds;
        this.isAGame = isAGame;
        this.currentMomentHeartsCount = currentMomentHeartsCount;
        this.premiumPrice = premiumPrice;
        this.channelNamesList = channelNamesList;
    }

    public PublishMomentToSchoolRequestJob(String firebaseToken, String schoolId, String gradeId, String classId, String schoolName, String userName, String sessionId, int[] typeOfInvitationArray, String[] allSchoolChannelsIds, String[] allCountryChannelsIds, String[] gameOfTheDayChannelsIds, long currentMomentHeartsCount, int premiumPrice, boolean isAGame, HashSet<String> channelNamesList) {
        super(createParams("publish_moment_school"));
        this.id = jobCounter.incrementAndGet();
        this.firebaseToken = firebaseToken;
        this.schoolId = schoolId;
        this.gradeId = gradeId;
        this.classId = classId;
        this.schoolName = schoolName;
        this.userName = userName;
        this.sessionId = sessionId;
        this.typeOfInvitationArray = typeOfInvitationArray;
        this.allSchoolChannelsIds = allSchoolChannelsIds;
        this.allCountryChannelsIds = allCountryChannelsIds;
        this.gameOfTheDayChannelsIds = gameOfTheDayChannelsIds;
        this.isAGame = isAGame;
        this.currentMomentHeartsCount = currentMomentHeartsCount;
        this.premiumPrice = premiumPrice;
        this.channelNamesList = channelNamesList;
    }

    private static Params createParams(String groupId) {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy(groupId);
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Skips this job when a newer instance exists: with ids 1 and 2 handed out, only job 2
        // sends.
        if (id != jobCounter.get()) {
            return;
        }

        try {
            jsonBody = new JSONObject();

            JSONObject schoolPublishMomentFullObject = new JSONObject();
            schoolPublishMomentFullObject.put("schoolId", schoolId);
            schoolPublishMomentFullObject.put("gradeObjectId", gradeId);
            schoolPublishMomentFullObject.put("classObjectId", classId);
            schoolPublishMomentFullObject.put("name", schoolName);

            JSONArray typeOfInvitationJsonArray = new JSONArray();
            // typeOfInvitationArray and the three channel-id arrays must be non-null; a
            // NullPointerException from these loops is not caught by the JSONException handler.
            for (int typeOfInvitation : typeOfInvitationArray) {
                typeOfInvitationJsonArray.put(typeOfInvitation);
            }

            JSONArray allSchoolChannelsJsonArray = new JSONArray();
            for (String schoolChannelId : allSchoolChannelsIds) {
                allSchoolChannelsJsonArray.put(schoolChannelId);
            }

            JSONArray allCountryChannelsJsonArray = new JSONArray();
            for (String countryChannelId : allCountryChannelsIds) {
                allCountryChannelsJsonArray.put(countryChannelId);
            }

            JSONArray gameOfTheDayChannelsJsonArray = new JSONArray();
            for (String gameOfTheDayChannelsId : gameOfTheDayChannelsIds) {
                gameOfTheDayChannelsJsonArray.put(gameOfTheDayChannelsId);
            }

            // Only the invitation types go inside the school object; the three channel lists sit
            // at the top level of the body under their own keys.
            schoolPublishMomentFullObject.put("typeOfInvitationArray", typeOfInvitationJsonArray);
            jsonBody.put("schoolPublishMomentObject", schoolPublishMomentFullObject);
            jsonBody.put("allSchoolChannelsIds", allSchoolChannelsJsonArray);
            jsonBody.put("allCountryChannelsIds", allCountryChannelsJsonArray);
            jsonBody.put("gameChannelsIds", gameOfTheDayChannelsJsonArray);
            jsonBody.put("username", userName);
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("isAGame", isAGame);
            jsonBody.put("token", firebaseToken);
            // Sent as a long, matching the constructor argument.
            jsonBody.put("heartsCount", currentMomentHeartsCount);

            publishMomentToSchoolRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("school/publish"), jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        try {
                            Log.d(TAG, "publish moment to school response: " + response);
                            String momentId = response.optString("id", "");
                            Log.d(TAG, "published moment to school Id =  " + momentId);

                            // The presence of heartsSpentCount is what triggers the purchase
                            // event; the event carries premiumPrice from the constructor, not the
                            // value read from the reply.
                            if( response.has("heartsSpentCount")) {
                                long heartsSpentCount = response.optLong("heartsSpentCount");
                                EventBus.getDefault().post(new MomentActivityEvent(LREventType.PREMIUM_CHANNEL_PURCHASE, premiumPrice));
                            }

                            if ( response.has("notBoughtChannels")) {
                                JSONArray notBoughtChannels = response.optJSONArray("notBoughtChannels");
                                // A failed-purchase event is posted only when the list has at
                                // least one entry, and it passes the JSON array on unchanged.
                                if( notBoughtChannels.length() > 0) {
                                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.PREMIUM_CHANNEL_FAILED_PURCHASE, notBoughtChannels));
                                }
                            }
                            if ( response.has("cooldownChannels")) {
                                JSONArray cooldownChannels = response.optJSONArray("cooldownChannels");
                                if( cooldownChannels.length() > 0) {
                                    // Removes each cooldown channel's name from the shared set
                                    // before the final event, so that event lists only channels
                                    // that were not on cooldown. Example: set {a, b, c} and
                                    // cooldownChannels [{"name":"b"}] leave {a, c}. A name that is
                                    // missing or not in the set removes nothing.
                                    for ( int i= 0; i<cooldownChannels.length(); i++) {
                                        // getJSONObject throws if an entry is not an object, which
                                        // jumps to the catch below and skips the error-message
                                        // toast and the shared-channel event.
                                        JSONObject jsonObj = cooldownChannels.getJSONObject(i);
                                        String name = jsonObj.optString("name");
                                        channelNamesList.remove(name);
                                    }
                                }
                            }
                            if( response.has("errorMessage")) {
                               String errorMessage = response.optString("errorMessage");
                               // Only these two values show a toast; any other errorMessage is
                               // ignored. optString never returns null, so the switch cannot fail
                               // on a null string.
                               switch (errorMessage) {
                                   case "three_hours_cooldown":
                                       Log.d(TAG, "three_hours_cooldown");
                                       Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.three_hours_cooldown), Toast.LENGTH_LONG).show();
                                       break;

                                   case "fifteen_minutes_cooldown" :
                                       Log.d(TAG, "fifteen_minutes_cooldown");
                                       Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.fifteen_minutes_cooldown), Toast.LENGTH_LONG).show();
                                       break;
                               }

                            }

                            // If every channel was removed as on cooldown, no shared-channel event
                            // is posted.
                            if( !channelNamesList.isEmpty()) {
                                EventBus.getDefault().post(new MomentActivityEvent(LREventType.SHARED_ON_CHANNEL_LIST, channelNamesList));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "publish moment to school request failed.");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // Only errors that carry a response body get their status code and UTF-8
                        // text logged; nothing is posted to the event bus on any error path.
                        if (networkResponse != null && networkResponse.data != null) {
                            int statusCode = networkResponse.statusCode;
                            String errorDetail = new String(networkResponse.data, Charset.forName("UTF-8"));
                            Log.e(TAG, "server return error for publish moment to school (" + statusCode + ") " + errorDetail);
                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });

            publishMomentToSchoolRequest.setTag("school/publish");
            publishMomentToSchoolRequest.setPriority(Request.Priority.HIGH);
            publishMomentToSchoolRequest.setShouldCache(false);
            // Same policy as the other jobs: 10000 ms first timeout, up to 3 retries, multiplier
            // 1.0.
            publishMomentToSchoolRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));

        } catch (JSONException e) {
            // Building the body failed, so no request is queued and the job finishes without
            // sending.
            Log.e(TAG, e.getLocalizedMessage());
            jsonBody = null;
            publishMomentToSchoolRequest = null;
        }

        if (publishMomentToSchoolRequest != null) {
            // Uses the same tag set on the request above, before the new request is added.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/publish");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(publishMomentToSchoolRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
