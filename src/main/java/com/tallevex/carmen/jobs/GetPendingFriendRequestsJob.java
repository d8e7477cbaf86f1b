/*
 * Fetches the pending friend requests for the signed-in account and stores each one as sent or
 * received. onRun posts the stored phone number as id. The success listener walks the returned
 * friendrequests array and compares each side's username with the stored username to pick a
 * direction before saving through the friend-request provider. Errors are only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPendingFriendRequestsJob extends Job {

    public static final String TAG = GetPendingFriendRequestsJob.class.getSimpleName();

    /**
     * This counter is separate from other job classes, and only the most recently created instance
     * of this class, or one reloaded from an earlier process, does any work.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    /**
     * Built anew in each onRun and set to null when the body fails to build, which stops the
     * request from being sent.
     */
    private JsonObjectRequest pendingFriendRequestsRequest;
    private JSONObject jsonBody;

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    public GetPendingFriendRequestsJob(){
        // Persisted and needing a network like the moments job, but placed in the search group, so
        // the queue runs it one at a time with any other job that uses that group name.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("search"));
        id = jobCounter.incrementAndGet();
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type runs; a job reloaded from an earlier
        // process carries an id from that process's counter and is not skipped
        if(id < jobCounter.get()){
            // Example: instances built with ids 1 and 2 in one process see a counter of 2, so job
            // 1 returns and job 2 runs; a reloaded job with id 5, after a restart where the
            // counter reads 1, still runs.
            return;
        }

        try {
            jsonBody = new JSONObject();
            // The phone number, not the username, identifies the account in this request.
            jsonBody.put("id", CarmenApp.loadPhoneNumber());

            pendingFriendRequestsRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("friendRequest"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {

                                // Unlike the moments job, the provider writes below run directly
                                // in this listener, on Volley's main-thread delivery.
                                Log.d(TAG, "pending friend requests request status: ");

                                try {
                                    // getJSONArray throws when friendrequests is missing, so the
                                    // catch below logs it and nothing is stored; a bad entry
                                    // part-way through stops the loop, and the entries before it
                                    // stay saved.
                                    JSONArray friendRequests = response.getJSONArray("friendrequests");

                                    if(friendRequests != null){
                                        String authenticatedUser = CarmenApp.loadUsername();

                                        for(int e=0; e<friendRequests.length(); e++){
                                            JSONObject friendRequest = friendRequests.getJSONObject(e);

                                            // Missing fields default to empty strings, which the
                                            // checks below treat as absent.
                                            String fromUsername = friendRequest.optString("fromUsername", "");
                                            String fromFbId = friendRequest.optString("fromFacebookId", "");
                                            String toUsername = friendRequest.optString("toUsername", "");
                                            String toFbId = friendRequest.optString("toFacebookId", "");

                                            // Example: with stored username "user1", a request
                                            // whose fromUsername is "USER1", with an empty
                                            // toUsername but a non-empty toFbId, is saved as sent
                                            // under that id; one whose toUsername is "user1" and
                                            // whose sender is non-empty is saved as received; a
                                            // request that matches neither side is ignored.
                                            if(fromUsername.equalsIgnoreCase(authenticatedUser)){
                                                if (!toUsername.isEmpty() || !toFbId.isEmpty()) {
                                                    // this is a friend request that the logged in user sent
                                                    LRProviderFriendRequestUtils.saveOrUpdateLRFriendRequest(getApplicationContext(),
                                                            toUsername, toFbId, "pending", "sent");
                                                }
                                            } else if (!toUsername.isEmpty()){
                                                if (toUsername.equalsIgnoreCase(authenticatedUser)) {
                                                    if (!fromUsername.isEmpty() || !fromFbId.isEmpty()) {
                                                        // this is a friend request that the logged in user received
                                                        LRProviderFriendRequestUtils.saveOrUpdateLRFriendRequest(getApplicationContext(),
                                                                fromUsername, fromFbId, "pending", "received");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "pending friend requests request failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(error != null) {
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    int statusCode = networkResponse.statusCode;
                                    // The error body is decoded as UTF-8 only for logging, and the
                                    // status codes checked below lead to log lines and nothing
                                    // else.
                                    String str = new String(networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG,
                                            "server return error for pending friend requests (" + statusCode + ") " + str);

                                    if (statusCode == 611) {
                                        // username not found
                                        Log.d(TAG, "Account not found");
                                    }
                                    if(statusCode == 618){
                                        // fail to get pending friend requests
                                        Log.d(TAG, "Fail to get pending friend requests");
                                    }
                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");
                                }
                            }
                        }
                    }
            );
            pendingFriendRequestsRequest.setTag("friendRequest");
            pendingFriendRequestsRequest.setPriority(Request.Priority.HIGH);
            pendingFriendRequestsRequest.setShouldCache(false);
            // A 10-second initial timeout with up to 3 retries, the same policy as the moments
            // request.
            pendingFriendRequestsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));
        } catch (JSONException e) {
            jsonBody = null;
            pendingFriendRequestsRequest = null;
        }

        if (pendingFriendRequestsRequest != null) {
            // Any request already queued under the friendRequest tag set above is cleared before
            // this one is added.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("friendRequest");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(pendingFriendRequestsRequest);
        }
    }
}
