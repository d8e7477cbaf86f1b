/*
 * Fetches the server configuration with an HTTP GET and, when the response reports SSL as off,
 * stores that in the default shared preferences. The constructor builds persistent,
 * network-requiring, high-priority job parameters in the "get_server_config" group and numbers the
 * instance from a static counter. onRun checks that number against the counter, builds a Volley
 * JSON request, clears same-tagged requests and queues the new one. The result is handled later in
 * the listener; onRun returns as soon as the request is queued.
 */
package com.tallevex.carmen.jobs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GetServerConfigJob extends Job {
    public static final String TAG = GetServerConfigJob.class.getSimpleName();
    /**
     * Shared by every instance in this process; each constructor increments it, so its value is
     * the number of the newest instance created.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JsonObjectRequest getServerConfigRequest;

    public GetServerConfigJob() {
        super(createParams("get_server_config"));
        Log.d(TAG, "GetServerConfigJob()");
        this.id = jobCounter.incrementAndGet();
    }

    /**
     * The job queue runs jobs of one group one at a time; persist() asks the queue to keep the job
     * across restarts, and requireNetwork() holds it until a connection is available.
     */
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
        // Only the newest instance sends a request. If three jobs were created, ids 1 and 2 see a
        // counter of 3 and return doing nothing, while id 3 proceeds.
        if (this.id != jobCounter.get()) return;

        this.getServerConfigRequest = new JsonObjectRequest(
                Request.Method.GET,
                CarmenApp.getTalleVexConfigUrl(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    @SuppressLint("ApplySharedPref")
                    public void onResponse(final JSONObject response) {
                        Log.d(TAG, "onResponse -> " + response);

                        // A missing or non-boolean "ssl" field is read as false.
                        boolean ssl = response.optBoolean("ssl", false);
                        if (ssl == false) {
                            Log.d(TAG, "SSL is NOT enabled !!");
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // commit() writes synchronously. Only the false case is stored, so
                            // when the server reports SSL on, whatever value was saved earlier
                            // stays in place.
                            preferences.edit().putBoolean("server_SSL", false).commit();
                        } else {
                            Log.d(TAG, "SSL enabled");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Failures are only logged; no preference is changed and nothing else is
                        // notified.
                        Log.e(TAG, "onErrorResponse");
                    }
                }
        );
        getServerConfigRequest.setTag("get_server_config");
        getServerConfigRequest.setPriority(Request.Priority.HIGH);
        getServerConfigRequest.setShouldCache(false);
        // Under Volley's default policy each retry adds the timeout times the multiplier, so with
        // a multiplier of 1 the attempts wait 10, 20, 40 and 80 seconds.
        getServerConfigRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));
        // The tag cleared here is the one set on the request above, so the clear targets this kind
        // of request before the new one is added.
        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("get_server_config");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getServerConfigRequest);
    }

    @Override
    protected void onCancel() {

    }
}
