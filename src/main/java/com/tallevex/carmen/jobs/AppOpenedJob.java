/*
 * Persisted, network-gated job that posts the stored username to the sayhi endpoint and ignores
 * both reply and error. onRun first raises the shared counter to this job's id if it is lower. It
 * then sends only when the job holds the highest id seen, so several app opens queued together
 * produce one request.
 */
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

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppOpenedJob extends Job {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JSONObject jsonBody;
    private JsonObjectRequest appOpenedRequest;


    public AppOpenedJob() {
        super(createParams());

        id = jobCounter.incrementAndGet();
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("appOpened");

        return params;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // A job restored after a process restart may carry an id above the fresh counter
        int current;
        // compareAndSet loops until the counter is at least id. Example: a restored job with id 5
        // finds the counter at 1 from a fresh job; the loop sets 5, this job sends, and the fresh
        // job later sees 5 and returns.
        while ((current = jobCounter.get()) < id && !jobCounter.compareAndSet(current, id)) {
        }

        // Only the most recently created job of this type sends its request
        if (id != jobCounter.get()) {
            return;
        }

        try {
        	jsonBody = new JSONObject();
        	// The username is read at run time, not when the job was created.
        	jsonBody.put("username", CarmenApp.loadUsername());

            appOpenedRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("sayhi"), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        	
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                   

                    }    
                });
            appOpenedRequest.setTag("sayhi");
            appOpenedRequest.setPriority(Request.Priority.HIGH);
            appOpenedRequest.setShouldCache(false);
            appOpenedRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));
        } catch (JSONException e) {
            // A failed put leaves the request null, so nothing is queued.
            jsonBody = null;
            appOpenedRequest = null;
        }


        if (appOpenedRequest != null) {
            // Uses the same string as the tag set above; keep the two in step.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("sayhi");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(appOpenedRequest);
        }
    }

    @Override
    protected void onCancel() {
     
    }
}
