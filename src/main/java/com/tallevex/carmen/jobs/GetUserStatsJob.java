/*
 * Fetches heart statistics for a given user with a POST and writes them into local storage. The
 * constructor numbers the instance from a static counter, keeps the user name and sets persistent,
 * network-requiring, high-priority parameters in the "get_user_stats" group. onRun returns early
 * for stale instances, builds the body and a Volley request, clears same-tagged requests and
 * queues it. The success listener saves the user's heart counts through CarmenApp and updates the
 * school, grade and class counts inside the cached own-school JSON. Errors are ignored.
 */
package com.tallevex.carmen.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GetUserStatsJob extends Job {
    private static final String TAG = GetUserStatsJob.class.getSimpleName();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;
    /**
     * This is the user whose statistics are requested. It is sent as "username" and need not be
     * the logged-in user.
     */
    private String userName;

    private JSONObject jsonBody;
    private JsonObjectRequest getUserStatsRequest;

    public GetUserStatsJob(String userName) {
        super(createParams("get_user_stats"));
        Log.d(TAG, "GetUserStatsJob()");
        this.id = jobCounter.incrementAndGet();
        this.userName = userName;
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
        // Any instance with a lower id than the counter returns, so only the newest request for
        // statistics is sent.
        if (this.id < jobCounter.get()) return;
        this.jsonBody = new JSONObject();
        this.jsonBody.put("username", userName);
        this.getUserStatsRequest = new JsonObjectRequest(
                Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("user/stats"),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        if (response != null) {

                            // optLong gives 0 when a field is missing, so an incomplete response
                            // overwrites the stored counts with 0.
                            CarmenApp.saveUserHeartCount(response.optLong("heartsCount"));
                            CarmenApp.saveUserHeartsSpent(response.optLong("heartsSpentCount"));
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            Gson json = new Gson();
                            // With nothing stored under "ownSchool", the default empty string
                            // makes Gson return null, and the school update below is skipped.
                            SchoolData schoolData = json.fromJson(preferences.getString("ownSchool", ""), SchoolData.class);
                            if (schoolData!= null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // Only the three heart counts change; the rest of the stored
                                // school data is written back as it was.
                                schoolData.setHeartsSchoolCount(response.optLong("heartsSchoolCount"));
                                schoolData.setHeartsGradeCount(response.optLong("heartsGradeCount"));
                                schoolData.setHeartsClassCount(response.optLong("heartsClassCount"));
                                editor.putString("ownSchool", json.toJson(schoolData));
                                // apply() saves asynchronously, so the update is visible in memory
                                // at once and written to disk later.
                                editor.apply();
                            }

                        } else {
                            Log.e(TAG, "Response is null");
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Request failures are not handled; the stored counts keep their previous
                    // values.
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                    }
                }
        );
        getUserStatsRequest.setTag("user/stats");
        getUserStatsRequest.setPriority(Request.Priority.HIGH);
        getUserStatsRequest.setShouldCache(false);
        getUserStatsRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));

        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("user/stats");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getUserStatsRequest);
    }

    @Override
    protected void onCancel() {

    }
}
