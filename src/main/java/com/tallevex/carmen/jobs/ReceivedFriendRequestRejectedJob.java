/*
 * Rejects a received friend request by posting the user's phone number, an action code and the
 * requester's username to the "friend" endpoint through the shared Volley queue. onRun only builds
 * and queues the request. The Volley listeners later remove the local friend-request row and post
 * events for the received-requests list and the start-screen badge. onRun returns once the request
 * is queued, so the job counts as done whatever the server replies, and any retrying comes from
 * the Volley retry policy.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ReceivedFriendRequestsFragmentEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.provider.LRProviderFriendRequestUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedFriendRequestRejectedJob extends Job {

    public static final String TAG = ReceivedFriendRequestRejectedJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(
            0);
    private final int id;
    private final String username;

    private JSONObject jsonBody = null;
    private JsonObjectRequest lrAddUserRejectionRequest;

    public ReceivedFriendRequestRejectedJob(String username) {
        super(createParams());

        this.id = jobCounter.incrementAndGet();
        this.username = username;
    }

    /**
     * Jobs wait for a network connection and are persisted so they survive an app restart. They
     * share the "add_lr_user_rejected" group, so the queue runs rejections one at a time.
     */
    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("add_lr_user_rejected");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // send request to reject the friend request
        try {
            jsonBody = new JSONObject();
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("action", "3");
            jsonBody.put("uname", username);

            lrAddUserRejectionRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("friend"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // On a non-null reply the local row is deleted before either event is
                            // posted, so the row is already gone when subscribers react. An empty
                            // username skips the delete but still posts both events.
                            if (response != null) {
                                Log.d(TAG, "response for friend request rejection: ");
                                if (!username.isEmpty()) {
                                    LRProviderFriendRequestUtils.deleteFriendRequest(getApplicationContext(), username);
                                }
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_REJECTED, null));
                                EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_FRIEND_REQ_COUNT_BADGE, null));
                            } else {
                                Log.d(TAG, "response for friend request rejection failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // log the server response
                            if (error != null) {
                                // An error with a body is only logged, with its status code and
                                // UTF-8 text. An error without a body posts the same
                                // RECEIVED_FRIEND_REQUEST_REJECTED event as success, and a null
                                // error does nothing.
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    int statusCode = error.networkResponse.statusCode;
                                    String failureResponse = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for friend rejection request (" + statusCode + ") " + failureResponse);

                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null for friend rejection");

                                    EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_REJECTED, null));
                                }
                            }
                        }
                    }
            );
            // The tag is specific to one requester (username "ana" gives "friendana"), and the
            // same string is passed to clearRequestQueue below.
            lrAddUserRejectionRequest.setTag("friend" + username);
            lrAddUserRejectionRequest.setPriority(Request.Priority.HIGH);
            lrAddUserRejectionRequest.setShouldCache(false);
            // Volley's DefaultRetryPolicy with a 10000 ms timeout, 3 retries and backoff
            // multiplier 1 doubles the timeout on each retry: 10 s, 20 s, 40 s, 80 s over four
            // attempts.
            lrAddUserRejectionRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    3, 1));
        } catch (JSONException e) {
            // If building the body fails, both fields are nulled so the check below sends nothing
            // and onRun ends without throwing.
            jsonBody = null;
            lrAddUserRejectionRequest = null;
        }

        // clearRequestQueue gets this requester's tag before the new request is added, so that
        // step concerns only requests for the same username.
        if (lrAddUserRejectionRequest != null) {
            // clear the queue
            VolleySingleton.getInstance(getApplicationContext()).
                    clearRequestQueue("friend" + username);
            // add request to queue
            VolleySingleton.getInstance(getApplicationContext()).
                    addToRequestQueue(lrAddUserRejectionRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
