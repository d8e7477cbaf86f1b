/*
 * Persisted, network-gated job that posts one hearts entry per player to the game-results
 * endpoint. The constructor stores two result lists and a sequence number. onRun returns early
 * when the sequence number is below the shared counter. Otherwise it merges both lists into one
 * playerHearts array, logs the body and queues a tagged request whose reply is discarded and whose
 * error is only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GameUserPerformanceData;
import com.tallevex.carmen.data.GameUserPointsData;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPlayersHeartsGameResultJob extends Job {

    public static final String TAG = AddPlayersHeartsGameResultJob.class.getSimpleName();

    /**
     * Back at 0 after a process restart while id persists with the job, which the check in onRun
     * relies on.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private ArrayList<GameUserPerformanceData> gamePerformanceData;
    private ArrayList<GameUserPointsData> gamePointsData;


    private JSONObject jsonBody;
    private JsonObjectRequest addPlayersHeartsGameResultRequest;


    public AddPlayersHeartsGameResultJob( ArrayList<GameUserPerformanceData> gamePerformanceData,  ArrayList<GameUserPointsData> gamePointsData) {
        super(createParams());

        id = jobCounter.incrementAndGet();
        this.gamePerformanceData = gamePerformanceData;
        this.gamePointsData = gamePointsData;
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("add_players_hearts");

        return params;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type, or one restored from storage, sends its request
        if (id < jobCounter.get()) {
            return;
        }

        // No try/catch here: a JSONException from put leaves onRun by throwing, before any request
        // is queued.
        jsonBody = new JSONObject();
        JSONObject jsonPlayersHearts;
        JSONArray jsonPlayersHeartsArray = new JSONArray();
        // Both lists must be non-null because size() is called on them; two empty lists still send
        // an empty playerHearts array.
        if(gamePerformanceData.size() > 0) {
            for (GameUserPerformanceData playerPerformanceData : gamePerformanceData) {
                jsonPlayersHearts = new JSONObject();
                jsonPlayersHearts.put("username", playerPerformanceData.getUsername());
                // Scores become whole hearts by scaling by 100 and rounding: a total score of
                // 1.234 gives 123.4 and posts 123.
                jsonPlayersHearts.put("hearts", Math.round(playerPerformanceData.getTotalScore() * 100.0F));
                jsonPlayersHeartsArray.put(jsonPlayersHearts);
            }
        }
        // Points entries follow all performance entries in the same array, so a username found in
        // both lists appears twice.
        if(gamePointsData.size() > 0) {
            for (GameUserPointsData playerPointsData : gamePointsData) {
                jsonPlayersHearts = new JSONObject();
                jsonPlayersHearts.put("username", playerPointsData.getUsername());
                jsonPlayersHearts.put("hearts", Math.round(playerPointsData.getTotalScore() * 100));
                jsonPlayersHeartsArray.put(jsonPlayersHearts);
            }
        }

        jsonBody.put("playerHearts",jsonPlayersHeartsArray);
        Log.d(TAG,"json Add Hearts -> " + jsonBody.toString());


        addPlayersHeartsGameResultRequest = new JsonObjectRequest(Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("game/results/add"), jsonBody,
                new Response.Listener<JSONObject>() {
                    // The reply is ignored and any error is only logged; nothing is stored or posted.
                    @Override
                    public void onResponse(JSONObject response) {


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Add Hearts error -> " + error);
            }
        });

        addPlayersHeartsGameResultRequest.setTag("game/results/add");
        addPlayersHeartsGameResultRequest.setPriority(Request.Priority.HIGH);
        addPlayersHeartsGameResultRequest.setShouldCache(false);
        // Same retry settings as the other jobs: 10 s first timeout and up to 3 retries.
        addPlayersHeartsGameResultRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0F));

        // Uses the same string as the tag set above; keep the two in step.
        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("game/results/add");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(addPlayersHeartsGameResultRequest);
    }

    @Override
    protected void onCancel() {

    }
}
