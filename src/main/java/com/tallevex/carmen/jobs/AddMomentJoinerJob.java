/*
 * Queues a persisted job that posts the stored username and a session id to the moment-joiner
 * endpoint through the shared Volley queue, and waits for a network connection before running. The
 * constructor captures both values and a per-class sequence number. onRun compares that number
 * with the shared counter, then builds the JSON body, wraps it in a tagged request and hands it to
 * the singleton queue. The server's reply is only logged.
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the current user's join for one moment session. Only the newest instance, or one restored
 * from storage, sends anything, and older ones finish without a request.
 */
public class AddMomentJoinerJob extends Job {

    public static final String TAG = AddMomentJoinerJob.class.getSimpleName();

    /**
     * Shared by every instance in the process and back at 0 after each process start, while id
     * stays with a persisted job; onRun compares the two.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private String username;

    private String sessionId;

    private JSONObject jsonBody;
    private JsonObjectRequest addMomentJoinerRequest;


    public AddMomentJoinerJob(String sessionId) {
        super(createParams());

        id = jobCounter.incrementAndGet();
        this.sessionId = sessionId;
        // Read once here, so a job that runs later still posts the user stored when it was
        // created.
        username = CarmenApp.loadUsername();
    }

    private static Params createParams() {
        // requireNetwork holds the job until a connection exists, persist keeps it across
        // restarts, and jobs with the same group key run one at a time.
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("add_moment_joiner");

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

        // Example: with jobs 3 and 4 created in this process, job 3 sees a counter of 4 and
        // returned above; a restored job with id 7 and a counter of 2 gets here and sends.
        try {
            jsonBody = new JSONObject();
            jsonBody.put("sessionId",sessionId);
            jsonBody.put("username",username);

            addMomentJoinerRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("moment/joiner/add"), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.d(TAG, "add moment joiner successful ");
                            } else {
                                Log.d(TAG, "add moment joiner failed.");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // networkResponse is null when no HTTP reply arrived, such as on a
                        // timeout, so only replies with a body have their status and UTF-8 text
                        // logged.
                        if (networkResponse != null && networkResponse.data != null) {
                            int errorCode = networkResponse.statusCode;
                            String errorMessage = new String(networkResponse.data, Charset.forName("UTF-8"));

                            Log.e(TAG, "server return error for add moment joiner (" + errorCode + ") " + errorMessage);
                            if (errorCode == 611) {
                                Log.d(TAG, "server returned error 611 in response add moment joiner");
                            }

                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });
            addMomentJoinerRequest.setTag("moment/joiner/add");
            addMomentJoinerRequest.setPriority(Request.Priority.HIGH);
            addMomentJoinerRequest.setShouldCache(false);
            // DefaultRetryPolicy adds timeout × multiplier on each retry, so 1.0 doubles it: 10 s,
            // then 20 s, 40 s and 80 s over the first try and three retries.
            addMomentJoinerRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));
        } catch (JSONException e) {
            // A failed put leaves the request null, and the check below then queues nothing.
            jsonBody = null;
            addMomentJoinerRequest = null;
        }

        if (addMomentJoinerRequest != null) {
            // Receives the same string set as the request's tag, so both must change together.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("moment/joiner/add");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(addMomentJoinerRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
