/*
 * Sends one moment session to a list of group ids as a persisted, network-bound background job,
 * and only logs what the server returns. Each constructor call takes a new number from a
 * class-wide counter, and onRun compares its own number with the counter, so only the most
 * recently built job sends anything. onRun builds the JSON body, wraps it in a Volley POST and
 * hands it to the shared request queue. The job ends once the request is queued, so any retries
 * come from Volley's retry policy, not from the job queue.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishMomentToGroupRequestJob extends Job {

    public static final String TAG = PublishMomentToGroupRequestJob.class.getSimpleName();

    /**
     * Static and shared by every instance, so it always holds the number given to the most
     * recently constructed job.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private final ArrayList<String> groupList;
    private final String sessionId;
    private JsonObjectRequest publishMomentToGroupRequest;
    private JSONObject jsonBody;
    private boolean isAGame;

    public PublishMomentToGroupRequestJob(String sessionId, ArrayList<String> groupId, boolean isAGame) {
        super(createParams("publish_moment_group"));
        this.id = jobCounter.incrementAndGet();
        this.sessionId = sessionId;
        this.groupList = groupId;
        this.isAGame = isAGame;
    }

    /**
     * The argument is a job-queue group name, not a chat group: jobs in the same group run one at
     * a time, persist() keeps the job stored across process restarts, and requireNetwork() holds
     * it until a connection is available.
     */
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
        // Drops any job that a newer one has superseded: if jobs get ids 1, 2 and 3 before
        // running, only job 3 passes this check.
        if (id != jobCounter.get()) {
            return;
        }

        try {
            jsonBody = new JSONObject();
            JSONArray listGroupsIdsForSending = new JSONArray();
            // groupList must be non-null; a NullPointerException here is not caught by the
            // JSONException handler below.
            for (String groupId : groupList) {
                listGroupsIdsForSending.put(groupId);
            }

            jsonBody.put("groupIds", listGroupsIdsForSending);
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("user", CarmenApp.loadUsername());
            jsonBody.put("isAGame", isAGame);

            publishMomentToGroupRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("group/moment/add"), jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.d(TAG, "publish moment to group request status: ");
                        // The reply's id is only logged, and an empty string stands in when the
                        // field is absent.
                        String momentId = response.optString("id", "");
                        Log.d(TAG, "published moment to group Id =  " + momentId);

                    } else {
                        Log.d(TAG, "publish moment to group request failed.");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            int statusCode = networkResponse.statusCode;
                            String errorDetail = new String(networkResponse.data, Charset.forName("UTF-8"));
                            Log.e(TAG, "server return error for publish moment to group (" + statusCode + ") " + errorDetail);
                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });

            publishMomentToGroupRequest.setTag("group/moment/add");
            publishMomentToGroupRequest.setPriority(Request.Priority.HIGH);
            publishMomentToGroupRequest.setShouldCache(false);
            // Timeout starts at 10000 ms with up to 3 retries; Volley's DefaultRetryPolicy adds
            // the current timeout times the 1.0 multiplier on each retry, giving 10000, 20000,
            // 40000 and 80000 ms.
            publishMomentToGroupRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));

        } catch (JSONException e) {
            // A failure while building the body leaves nothing to send, and onRun still returns
            // normally, so the job counts as finished.
            jsonBody = null;
            publishMomentToGroupRequest = null;
        }

        if (publishMomentToGroupRequest != null) {
            // Uses the same tag the request was given just above, before the new request is added.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("group/moment/add");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(publishMomentToGroupRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
