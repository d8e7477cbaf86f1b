/*
 * Sends a friend request for one Facebook id to the server and reports the outcome through
 * FacebookAddUserTabFragmentEvent. When the reply names an fbId, it also records the request
 * locally as pending and sent. Each constructor takes the next counter value and overwrites the
 * static latestFbId. onRun reads both and returns early only when the job is not the newest and
 * the newest targets the same fbId. Any non-null reply posts ADD_FB_USER_REQUEST_SUCCESSFUL, while
 * a null reply, or any error callback with a non-null error, posts ADD_FB_USER_REQUEST_FAILED.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.FacebookAddUserTabFragmentEvent;
import com.tallevex.carmen.events.LREventType;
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

public class FacebookAddUserRequestJob extends Job {

    /**
     * Used for logging.
     */
    public static final String TAG = FacebookAddUserRequestJob.class.getSimpleName();

    /**
     * Each constructor takes the next value, so an older job skips its run when the newest job is
     * for the same fbId.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    /**
     * fbId of the most recently constructed job in this process. It is volatile, so a
     * constructor's write is visible to onRun on another thread. It is null before any job exists
     * or when the newest job was built with a null fbId.
     */
    private static volatile String latestFbId;

    private final int id;

    /**
     * fbId of friend (String)
     */
    private final String fbId;

    private JSONObject jsonBody;

    private JsonObjectRequest fbAddUserRequest;

    /**
     * Creates a new request to add a facebook user.
     *
     * @param fbId facebook id of the user to add
     */
    public FacebookAddUserRequestJob(final String fbId) {
        // Grouped under "add_fbuser", so the queue runs these jobs one after another, and persist
        // keeps queued jobs across restarts.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("add_fbuser"));
        this.id = jobCounter.incrementAndGet();
        this.fbId = fbId;
        latestFbId = fbId;
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    /**
     * Suppose jobs are built for "x" (id 1), "y" (id 2) and "x" (id 3), leaving the counter at 3
     * and latestFbId at "x". Job 1 returns early. Job 2 still runs because its fbId differs, and
     * job 3 runs because it is the newest. A null latestFbId means no job skips.
     */
    @Override
    public void onRun() throws Throwable {

        // detect if there is a newer job
        if (this.id != FacebookAddUserRequestJob.jobCounter.get()
                && latestFbId != null && latestFbId.equals(this.fbId)) {
            // abort this job
            return;
        }

        try {
            jsonBody = new JSONObject();
            // The sender is identified by the stored phone number, and "action" is sent as the
            // string "1".
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("action", "1");
            jsonBody.put("fbId", fbId);
            // Built inside the try, so a JSONException while filling the body leaves
            // fbAddUserRequest null and nothing is queued.
            fbAddUserRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("friend"),
                    this.jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (response != null) {

                                // This local fbId shadows the job's field, so the id saved below
                                // is the one the server returned, not the one this job sent.
                                String fbId = response.optString("fbId","");
                                String username = response.optString("username","");

                                Log.d(FacebookAddUserRequestJob.TAG, "server response contains fbId= " + fbId + " and username= " + username);

                                // An empty or missing fbId in the reply skips the local save, but
                                // the success event is still posted.
                                if (!fbId.isEmpty()) {

                                    // Stores the request locally with the server's username and
                                    // fbId and the fixed strings "pending" and "sent".
                                    LRProviderFriendRequestUtils.saveLRFriendRequest(
                                            getApplicationContext(),
                                            username,
                                            fbId,
                                            "pending",
                                            "sent");
                                }

                                Log.d(FacebookAddUserRequestJob.TAG, "facebook add user request server response: " + response);

                                // send event back to facebookaddusertabfragment
                                EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_SUCCESSFUL, null));
                            } else {

                                Log.d(FacebookAddUserRequestJob.TAG, "facebook add user request server response failed and empty");

                                // send event back to facebookaddusertabfragment
                                EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                            // parse server error response
                            if (volleyError != null) {

                                NetworkResponse response = volleyError.networkResponse;

                                // Without a networkResponse or a body, as with a timeout or lost
                                // connection, the status cannot be read and the else branch posts
                                // the failure.
                                if (response != null && response.data != null) {
                                    int serverCode = response.statusCode;
                                    String payload = new String(response.data, Charset.forName("UTF-8"));

                                    // The status code and decoded body appear only in this log
                                    // line.
                                    Log.e(FacebookAddUserRequestJob.TAG, "server return error for facebook add user (" + serverCode + ") " + payload);

                                    // Statuses 611, 612, 614, 616 and 617 all post
                                    // ADD_FB_USER_REQUEST_FAILED. Any other status that has a body
                                    // posts it too.
                                    if (serverCode == 611) {
                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));

                                    } else if (serverCode == 612) {

                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));

                                    } else if (serverCode == 617) {
                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));

                                    } else if (serverCode == 616) {

                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));

                                    } else if (serverCode == 614) {
                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));

                                    } else {
                                        // send event back to facebookaddusertabfragment
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));
                                    }
                                } else {

                                    Log.d(FacebookAddUserRequestJob.TAG, "Volley response is null or response data is null for facebook add user");

                                    // send event back to facebookaddusertabfragment
                                    EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.ADD_FB_USER_REQUEST_FAILED, null));
                                }
                            }
                        }
                    });

            // The tag is per friend: "friend" plus "123" gives "friend123", and a null fbId gives
            // "friendnull". The clear call below uses the same string, so it is keyed to this
            // friend only.
            fbAddUserRequest.setTag("friend" + fbId);
            fbAddUserRequest.setPriority(Request.Priority.HIGH);
            fbAddUserRequest.setShouldCache(false);
            // This policy allows one attempt plus 3 retries. With a backoff multiplier of 1, the
            // timeout doubles on each retry: 10 s, 20 s, 40 s, then 80 s.
            fbAddUserRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));
        } catch (JSONException e) {

            // Both fields are nulled so the check below skips queueing.
            jsonBody = null;
            fbAddUserRequest = null;
        }

        if (fbAddUserRequest != null) {

            // Clearing comes before adding, so it is done before this request is queued under the
            // same tag.
            VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("friend" + fbId);
            VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(fbAddUserRequest);
        }
    }

    @Override
    protected void onCancel() {
        // nothing to do
    }
}
