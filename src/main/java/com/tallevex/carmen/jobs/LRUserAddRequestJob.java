/*
 * Posts a friend request (action "1") for one username through Volley from a persisted job that
 * waits for the network. When the server echoes a username, it records the request locally as
 * pending and sent. A static counter shared by all instances lets onRun drop jobs overtaken by a
 * newer one. onRun builds the body and request, clears the "friend" tag and queues it; the
 * listeners report success or failure after onRun has returned.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.TalleVexAddUserTabFragmentEvent;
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

/**
 * Sends a friend request to a username and reports the outcome as a
 * TalleVexAddUserTabFragmentEvent.
 */
public class LRUserAddRequestJob extends Job {

    public final static String TAG = LRUserAddRequestJob.class.getSimpleName();

    private final int id;
    /**
     * Shared by every instance of this class. Each constructor takes the next value, so only the
     * latest job, or one restored after a restart, passes the check in onRun.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * The username asked for. The response listener's local username, read from the server reply,
     * shadows it, and that reply value is what gets saved.
     */
    private final String username;
    private JsonObjectRequest addUserRequest;
    private JSONObject jsonBody;

    public LRUserAddRequestJob(String username) {
        super(createParams());
        this.id = jobCounter.incrementAndGet();
        this.username = username;
    }

    /**
     * All add jobs share the "add_username" group, so the queue runs them one at a time; persist
     * keeps them across restarts.
     */
    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("add_username");
        return params;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // An older add job exits without sending once a newer one has been built. A job restored
        // after a process restart carries an id above the reset counter and still sends.
        if (id < jobCounter.get()) {
            return; // superseded by a newer job
        }
        try {
            jsonBody = new JSONObject();
            // The caller is identified by the stored phone number. Action "1" is what tells this
            // request apart from the search job's "0" on the same endpoint.
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("action", "1");
            jsonBody.put("uname", username);

            addUserRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("friend"),
                    jsonBody,// json request
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {


                            if(response != null) {

                                Log.d(TAG, "add friend request status: ");

                                // Missing keys default to empty strings, so a reply without
                                // username saves nothing but still posts success.
                                String fbid = response.optString("fbId", "");
                                String username = response.optString("username", "");
                                Log.d(TAG, "friend request sent to username =  " + username);

                                if(!username.isEmpty()) {
                                    LRProviderFriendRequestUtils.saveLRFriendRequest(getApplicationContext(),
                                            username, fbid, "pending", "sent");
                                }
                                EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                        LREventType.ADD_LR_USER_REQUEST_SUCCESSFUL, null));

                            } else {
                              Log.d(TAG, "add friend request failed.");
                              EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                               LREventType.ADD_LR_USER_REQUEST_FAILED, null));

                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null error posts nothing.
                            if (error != null) {
                                if ((error.networkResponse != null) &&
                                        (error.networkResponse.data != null)) {

                                    int statusCode = error.networkResponse.statusCode;
                                    String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));

                                    Log.e(TAG, "server return error for add user (" + statusCode + ") " + body);
                                    // Only 617 and 616 carry a detail string for listeners, "self"
                                    // and "pending". The other listed codes fail with null. Any
                                    // unlisted status with a body also fails with null.
                                    if (statusCode == 611) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, null));
                                    } else if (statusCode == 612) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, null));
                                    } else if (statusCode == 617) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, "self"));
                                    } else if (statusCode == 616) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, "pending"));
                                    } else if (statusCode == 614) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, null));
                                    } else {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.ADD_LR_USER_REQUEST_FAILED, null));
                                    }

                                } else {
                                    // With no status or body to inspect, this case always fails
                                    // with a null detail.
                                    Log.d(TAG, "Volley response is null or response data is null");

                                    EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                            LREventType.ADD_LR_USER_REQUEST_FAILED, null));
                                }
                            }
                        }

                    });

            // LRUsernameSearchJob uses its own tag; this job clears the "friend" tag before
            // queuing.
            addUserRequest.setTag("friend");
            // Under the retry policy set next, the timeout doubles after each timed-out attempt:
            // 10 s, 20 s, 40 s, 80 s.
            addUserRequest.setPriority(Request.Priority.HIGH);
            addUserRequest.setShouldCache(false);
            //10 sec timeout, max 3 retries, backoff multiplier 1
            addUserRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, 3, 1f));

        } catch (JSONException e) {
            // Nulling the request skips queuing. onRun returns normally and the job ends without a
            // send.
            jsonBody = null;
            addUserRequest = null;
        }
        if (addUserRequest != null) {
            // Clearing "friend" first drops any add request still queued under that tag before
            // this one joins; the "usernameSearch" tag is unaffected.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("friend");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(addUserRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
