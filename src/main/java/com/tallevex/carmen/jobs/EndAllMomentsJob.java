package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.rest.VolleySingleton;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terminates ALL active moments for the given user.
 */
public class EndAllMomentsJob extends Job {

    /**
     * Each constructor takes the next value, so only the newest instance in this process passes
     * the check in onRun.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JSONObject jsonBody;

    private JsonObjectRequest endAllMomentsRequest;

    /**
     * Creates a new instance.
     */
    public EndAllMomentsJob() {
        // Kept across restarts and waits for network. It runs one at a time with other
        // "endAllMoments" jobs.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("endAllMoments"));
        this.id = jobCounter.incrementAndGet();
    }

    /**
     * A restored job raises the counter to its own id, so it is not taken for an older one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int current = jobCounter.get();
        while (current < this.id && !jobCounter.compareAndSet(current, this.id)) {
            current = jobCounter.get();
        }
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        if (this.id != EndAllMomentsJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        try {

            jsonBody = new JSONObject();
            // Unlike the school jobs, the user goes in the body and the URL is built from the tag
            // alone.
            jsonBody.put("username", CarmenApp.loadUsername());

            endAllMomentsRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("moments/endall"),
                    this.jsonBody,
                    new Response.Listener<JSONObject>() {
                        // Works as fire and forget: neither outcome posts an event or changes
                        // anything locally.
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // nothing to do
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // nothing to do
                        }
                    });

            // tag must match tag within VolleySignleton instance
            endAllMomentsRequest.setTag("moments/endall");
            // set priority to high
            endAllMomentsRequest.setPriority(Request.Priority.HIGH);
            // does not store response in cache
            endAllMomentsRequest.setShouldCache(false);
            // tries to request server for 3 times
            endAllMomentsRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

        } catch (JSONException e) {

            // Without a body nothing is sent, and because the exception is caught there is no job
            // retry either.
            jsonBody = null;
            endAllMomentsRequest = null;
        }

        if (endAllMomentsRequest != null) {

            VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("moments/endall");
            VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(endAllMomentsRequest);
        }
    }

    /**
     * Cancelling leaves any queued request in place.
     */
    @Override
    protected void onCancel() {
        // nothing to do
    }
}
