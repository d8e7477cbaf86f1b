/*
 * Loads the list of game challenges for the device language and reports it to the moment screen.
 * onRun posts the language to "game/challenges" through the shared Volley queue. The response
 * listener maps each returned object to a GameChallengeData and posts the whole list as one
 * MomentActivityEvent. A parse problem or a network error posts CHALLENGES_LIST_FAILED with a null
 * payload instead.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GameChallengeData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChallengeListJob extends Job {

    private static final String TAG = GetChallengeListJob.class.getSimpleName();

    private JSONObject jsonBody;
    private JsonObjectRequest getChallengeListRequest;

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    public GetChallengeListJob() {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("challenge_list"));
        id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Same equality test as in GetBlockedUsersListRequestJob: with ids 1, 2 and 3 built in a
        // row, only id 3 sends.
        if (id != jobCounter.get()) {
            return;
        }

        // There is no try block here, so a JSONException from put leaves onRun through its throws
        // clause and goes to the job queue instead of being swallowed.
        jsonBody = new JSONObject();
        jsonBody.put("language", CarmenApp.getDeviceLanguage());

        getChallengeListRequest = new JsonObjectRequest(
                Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("game/challenges"),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Challenge list response received");

                        ArrayList<GameChallengeData> challengeList = new ArrayList<GameChallengeData>();

                        JSONArray challenges = null;
                        try {
                            // A missing "challenges" key or a non-object element throws, and the
                            // catch posts FAILED and discards any entries already mapped; the list
                            // is posted only after the whole loop finishes.
                            challenges = response.getJSONArray("challenges");

                            for (int i = 0; i < challenges.length(); i++) {
                                JSONObject jsonObjectChallenge = challenges.getJSONObject(i);
                                GameChallengeData gameChallengeData = new GameChallengeData();

                                // This local id is the challenge's "_id" and hides the job's id
                                // field inside the loop. optString and optInt give "" and 0 for
                                // absent fields, so incomplete entries are kept rather than
                                // rejected.
                                String id = jsonObjectChallenge.optString("_id");
                                gameChallengeData.setChallengeId(id);
                                String name = jsonObjectChallenge.optString("name");
                                gameChallengeData.setChallengeName(name);
                                String description = jsonObjectChallenge.optString("description");
                                gameChallengeData.setChallengeDescription(description);
                                int duration = jsonObjectChallenge.optInt("duration");
                                gameChallengeData.setChallengeTime(duration);
                                String gif = jsonObjectChallenge.optString("gifName");
                                gameChallengeData.setChallengeGif(gif);
                                challengeList.add(gameChallengeData);
                            }// end for loop

                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.CHALLENGES_LIST_EVENT, challengeList));

                        } catch (JSONException e) {
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.CHALLENGES_LIST_FAILED, null));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "Challenge list response error!");
                        EventBus.getDefault().post(new MomentActivityEvent(LREventType.CHALLENGES_LIST_FAILED, null));
                    }
                }
        );

        // The retry settings are a 10,000 ms initial timeout and up to 3 retries with multiplier
        // 1.0, so up to four attempts before the error listener runs.
        getChallengeListRequest.setTag("game/challenges");
        getChallengeListRequest.setPriority(Request.Priority.HIGH);
        getChallengeListRequest.setShouldCache(false);
        getChallengeListRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0F));

        if (getChallengeListRequest != null) {
            // The clear uses the same tag string that was set on the request.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("game/challenges");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getChallengeListRequest);
        }

    }

    @Override
    protected void onCancel() {

    }

}
