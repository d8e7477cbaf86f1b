/*
 * Confirms a received friend request for one username by posting to the friend endpoint in a
 * persisted, network-bound job. Unlike the publish jobs, onRun never compares its id with the
 * counter, so every queued confirmation is sent. A reply that names a user deletes that user's
 * stored friend request and posts a sticky contacts-sync event. Any non-null reply then posts the
 * success and badge events. Every error that is not null posts the fail event to the
 * received-requests screen.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.ReceivedFriendRequestsFragmentEvent;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.events.StateManagerEvent;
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

public class ReceivedFriendRequestConfirmationJob extends Job {

    public static final String TAG = ReceivedFriendRequestConfirmationJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    private final String username;

    private JsonObjectRequest lrAddUserConfirmationRequest;
    private JSONObject jsonBody;

    /**
     * The job group name makes all confirmations run one at a time, in the order the queue takes
     * them.
     */
    public ReceivedFriendRequestConfirmationJob(String username) {
        super(createParams("add_lr_user_confirmation"));
        this.id = jobCounter.incrementAndGet();
        this.username = username;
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
        try {
            jsonBody = new JSONObject();

            // The account is identified by its phone number, and the action code "2" is sent as a
            // string.
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("action", "2");
            jsonBody.put("uname", username);

            lrAddUserConfirmationRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("friend"), jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        Log.d(TAG, "response for friend request confirmation: ");
                        String removeUserFromRequestList = response.optString("toUsername", "");
                        // The local record is deleted only when the reply names a user; an empty
                        // or missing toUsername still counts as success below.
                        if (!removeUserFromRequestList.isEmpty()) {
                            LRProviderFriendRequestUtils.deleteFriendRequest(getApplicationContext(), removeUserFromRequestList);
                            // Posted as sticky, so the event bus keeps this event for subscribers
                            // that register later.
                            EventBus.getDefault().postSticky(new StateManagerEvent(LREventType.CONTACTS_SYNC_TRIGGERED_MANUALLY, null));
                        }
                        // Sent for any non-null reply, whether or not a record was deleted.
                        EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_SUCCESSFUL, null));
                        EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SHOW_FRIEND_REQ_COUNT_BADGE, null));
                    } else {
                        Log.d(TAG, "response for friend request confirmation failed.");
                        EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // When there is no response body, the else branch below still posts the
                        // fail event, so the fragment hears back on every error that is not null.
                        if (networkResponse != null && networkResponse.data != null) {
                            int statusCode = networkResponse.statusCode;
                            String errorDetail = new String(networkResponse.data, Charset.forName("UTF-8"));
                            Log.e(TAG, "server return error for friend confirmation request (" + statusCode + ") " + errorDetail);
                            // These five status codes post FAIL, and so does any other status
                            // that has a body.
                            if (statusCode == 611) {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            } else if (statusCode == 612) {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            } else if (statusCode == 617) {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            } else if (statusCode == 616) {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            } else if (statusCode == 614) {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            } else {
                                EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                            }
                        } else {
                            Log.d(TAG, "Volley response is null or response data is null for friend confirmation");
                            EventBus.getDefault().post(new ReceivedFriendRequestsFragmentEvent(LREventType.RECEIVED_FRIEND_REQUEST_CONFIRMATION_FAIL, null));
                        }
                    }
                }
            });

            // The tag includes the username, so confirmations for different users get different
            // tags; for example, username "ana" gives "friendana".
            lrAddUserConfirmationRequest.setTag("friend" + username);
            lrAddUserConfirmationRequest.setPriority(Request.Priority.HIGH);
            lrAddUserConfirmationRequest.setShouldCache(false);
            // Starts with a 10000 ms timeout, allows up to 3 retries and uses a backoff multiplier
            // of 1.0.
            lrAddUserConfirmationRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));

        } catch (JSONException e) {
            // When the body cannot be built no request is queued, and no event is posted, so the
            // screen receives neither success nor fail.
            jsonBody = null;
            lrAddUserConfirmationRequest = null;
        }

        if (lrAddUserConfirmationRequest != null) {
            // Passes the per-user tag that was just set on the request, before adding the new one.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("friend" + username);
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(lrAddUserConfirmationRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
