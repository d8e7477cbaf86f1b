package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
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
 * Sends a session's current count and action to "moment/update". Only the most recently
 * constructed instance of this class in the process sends anything; older ones finish without a
 * request. Jobs restored from an earlier process send while none has been constructed in this one.
 */
public class UpdateMomentDataRequestJob extends Job
{
	public static final String TAG = UpdateMomentDataRequestJob.class.getSimpleName();

    // This job requires network connectivity, and should be persisted in case the application exits before job
    // completion.

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Stamped at construction from the class-wide counter. onRun compares it with the counter's
     * latest value, so creating a new job supersedes every earlier one still waiting.
     */
    private final int id = jobCounter.incrementAndGet();
    private String sessionId;
    private int count;
    private String action;

    private JsonObjectRequest updateMomentRequest;
    private JSONObject jsonBody;

    public UpdateMomentDataRequestJob(String sessionId, int currentAmount, String action)
    {
        super(createParams());

        this.sessionId = sessionId;
        this.count = currentAmount;
        this.action = action;
    }

    private static Params createParams()
    {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        // Jobs in the same group run one at a time, so a queued update can't overtake an earlier
        // one.
        params.groupBy("update_moment_data");

        return params;
    }

    @Override
    public void onAdded()
    {
        // Job has been saved to disk.
    }

    /**
     * onRun returns as soon as the request is queued. The reply arrives later on Volley's
     * listeners, so a failed request is only logged and never makes the job queue retry this job.
     */
    @Override
    public void onRun() throws Throwable
    {
        // Job logic goes here.

        if (jobCounter.get() != 0 && id != jobCounter.get())
        {
            // a newer counter has arrived, break out and do not finish the job
            return;
        }

        try
        {
            jsonBody = new JSONObject();
            jsonBody.put("sessionId", this.sessionId);
            jsonBody.put("count", this.count);
            jsonBody.put("action", this.action);

            updateMomentRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("moment/update"), jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null)
                    {
                        Log.d(TAG, "update moment data response: " + response.toString());

                    } else
                    {
                        Log.d(TAG, "update moment data failed.");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    if (error != null)
                    {
                        if (error.networkResponse != null && error.networkResponse.data != null)
                        {
                            final int statusCode = error.networkResponse.statusCode;

                            final String errorMessage = new String(error.networkResponse.data, Charset.forName("UTF-8"));

                            Log.e(TAG, "server return error for update moment data " + "(" + statusCode + ") " + errorMessage);
                        } else
                        {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });

            updateMomentRequest.setTag("moment/update");
            updateMomentRequest.setPriority(Request.Priority.HIGH);
            updateMomentRequest.setShouldCache(false);
            // The first timeout is ten seconds, with up to three retries. A multiplier of 1.0
            // doubles the timeout on each retry: 10, 20, 40 and then 80 seconds.
            updateMomentRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

        } catch (JSONException e)
        {
            jsonBody = null;
            updateMomentRequest = null;
        }

        if (updateMomentRequest != null)
        {
            // The tag string must match the one given to setTag above, so change both together.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("moment/update");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(updateMomentRequest);
        }
    }

    @Override
    protected void onCancel()
    {
        // Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
    }
}
