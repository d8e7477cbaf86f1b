/*
 * Asks a server-status URL whether the server is usable and reports the answer to the state
 * manager as a StateManagerEvent. onRun posts the app version and platform "1", and only when its
 * id equals the static counter, meaning it is the newest instance created in this process. A reply
 * whose mqttServerStatus contains "online" yields SERVER_STATUS_READY, and HTTP 406 yields
 * SERVER_STATUS_INCOMPATIBLE. Other outcomes yield SERVER_STATUS_FAIL, except an error callback
 * with a null error, which posts nothing. onCancel cancels the request built by onRun, and a throw
 * from onRun reschedules the job with exponential backoff.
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
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckServerStatusJob extends Job {

    /**
     * Used for logging.
     */
    public static final String TAG = CheckServerStatusJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JSONObject jsonBody;

    private JsonObjectRequest serverStatusRequest;

    private final String mUrl;

    /**
     * Creates a new request to check current status of server.
     */
    public CheckServerStatusJob(final String url) {
        // Grouped under "login", so the queue runs it one at a time with any other job in that
        // group. persist keeps it across restarts.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("login"));
        this.id = jobCounter.incrementAndGet();
        this.mUrl = url;
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        // This is equality, not less-than. With ids 1 and 2 created and the counter at 2, job 1
        // returns here. Any id that differs from the counter returns too, whether it is higher or
        // lower.
        if (this.id != CheckServerStatusJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        try {
            jsonBody = new JSONObject();
            jsonBody.put("version", CarmenApp.getAppVersion());
            jsonBody.put("platform", "1");
            // Built inside the try, so a JSONException while building the body leaves
            // serverStatusRequest null and nothing is queued.
            serverStatusRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    this.mUrl,
                    this.jsonBody,
                    new Response.Listener<JSONObject>() {
                        // Online needs three things: a non-null reply, the mqttServerStatus key,
                        // and a value containing "online". A value of "offline" or a missing key
                        // both post SERVER_STATUS_FAIL.
                        @Override
                        public void onResponse(JSONObject response) { // Start listen for serverStatus json response from carmen server

                            // check if key for mqtt status exists and reports online
                            if ((response != null) &&
                                    (response.has("mqttServerStatus") &&
                                            (response.optString("mqttServerStatus", "offline").contains("online")))) {

                                // server status online
                                Log.d(CheckServerStatusJob.TAG, "server status: " + response.optString("mqttServerStatus", "offline"));
                                // send event back to state manager
                                EventBus.getDefault().post(new StateManagerEvent(LREventType.SERVER_STATUS_READY, null));
                            } else {

                                Log.d(CheckServerStatusJob.TAG, "server status failed.");

                                // send event back to state manager
                                EventBus.getDefault().post(new StateManagerEvent(LREventType.SERVER_STATUS_FAIL, null));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                            // parse server error response
                            if (volleyError != null) {

                                // A null volleyError skips this whole block and posts no event.
                                NetworkResponse response = volleyError.networkResponse;

                                if (response != null && response.data != null) {
                                    int serverCode = response.statusCode;
                                    String payload = new String(response.data, Charset.forName("UTF-8"));

                                    Log.e(CheckServerStatusJob.TAG, "server status return error (" + serverCode + ") " + payload);

                                    // Only 406 maps to SERVER_STATUS_INCOMPATIBLE. Any other
                                    // status with a body, such as 500, posts SERVER_STATUS_FAIL.
                                    if (serverCode == 406) {

                                        // send event back to state manager
                                        EventBus.getDefault().post(new StateManagerEvent(LREventType.SERVER_STATUS_INCOMPATIBLE, null));
                                    } else {

                                        // send event back to state manager
                                        EventBus.getDefault().post(new StateManagerEvent(LREventType.SERVER_STATUS_FAIL, null));
                                    }
                                } else {
                                    // Reached when the error has no networkResponse, as with a
                                    // timeout or lost connection, or when the response has no
                                    // body.
                                    Log.d(CheckServerStatusJob.TAG, "Volley response is null or response data is null");
                                    // send event back to state manager
                                    EventBus.getDefault().post(new StateManagerEvent(LREventType.SERVER_STATUS_FAIL, null));
                                }
                            }
                        }
                    });

            // tag must match tag within VolleySignleton instance
            serverStatusRequest.setTag("svrstat");
            // set priority to high
            serverStatusRequest.setPriority(Request.Priority.HIGH);
            // does not store response in cache
            serverStatusRequest.setShouldCache(false);
            // tries to request server for 3 times
            serverStatusRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));
        } catch (JSONException e) {

            // Nulling the request here is what makes the check below skip queueing.
            jsonBody = null;
            serverStatusRequest = null;
        }

        if (serverStatusRequest != null) {
            // Clearing under "svrstat" comes first, so it acts before this request is added under
            // the same tag.
            VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("svrstat");
            VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(serverStatusRequest);
        }
    }

    @Override
    protected void onCancel() {

        // Covers the cases where onRun returned early or hit the JSONException, both of which
        // leave the request null.
        if (serverStatusRequest != null) {

            serverStatusRequest.cancel();
            VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("svrstat");
        }
    }

    /**
     * Called by the queue when onRun throws. The delay before the next run starts from a 1000 ms
     * base and grows with runCount; maxRunCount is not consulted here.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // reschedule the job exponentially
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
