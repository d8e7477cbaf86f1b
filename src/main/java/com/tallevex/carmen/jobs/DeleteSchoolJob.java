/*
 * Asks the server to remove the user's school and reports the outcome to ChooseSchoolActivity as
 * DELETE_SCHOOL or DELETE_SCHOOL_ERROR. The body carries only the Firebase token. The constructor
 * takes the next value of a static counter, and onRun sends nothing when that id is below the
 * counter.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.ChooseSchoolActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DeleteSchoolJob extends Job {

    /**
     * Used for logging.
     */
    public static final String TAG = DeleteSchoolJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JSONObject jsonBody;

    private JsonObjectRequest deleteSchoolRequest;

    private String firebaseToken;

    /**
     * Creates a new request to delete the school of the user.
     */
    public DeleteSchoolJob(final String firebaseToken) {
        // Runs only with a network, survives restarts, and runs one at a time with other
        // "delete_school" jobs.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("delete_school"));
        this.id = jobCounter.incrementAndGet();
        this.firebaseToken = firebaseToken;
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        // With ids 1 and 2 created and the counter at 2, job 1 returns here and only job 2 sends.
        if (this.id < DeleteSchoolJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        jsonBody = new JSONObject();
        jsonBody.put("token", firebaseToken);

        // The URL is built from the username and the "users/%s/deleteSchool" template, the same
        // string later used as the tag and the clear key.
        deleteSchoolRequest = new JsonObjectRequest(Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTagV2(
                        CarmenApp.loadUsername(),
                        "users/%s/deleteSchool"),
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // Any success callback counts, whatever the body says, so DELETE_SCHOOL is
                        // posted even for a null or empty reply.
                        if (jsonObject != null) Log.d(DeleteSchoolJob.TAG, "onResponse -> " + jsonObject);

                        // sending event to ChooseSchoolActivity
                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.DELETE_SCHOOL, null));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // No status code is inspected. Every error, including a null volleyError,
                        // posts DELETE_SCHOOL_ERROR.
                        if (volleyError != null) Log.d(DeleteSchoolJob.TAG, "onErrorResponse -> " + volleyError.getLocalizedMessage());

                        // sending event to ChooseSchoolActivity
                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.DELETE_SCHOOL_ERROR, null));
                    }
                });

        // tag must match tag within VolleySignleton instance
        deleteSchoolRequest.setTag("users/%s/deleteSchool");
        // set priority to high
        deleteSchoolRequest.setPriority(Request.Priority.HIGH);
        // does not store response in cache
        deleteSchoolRequest.setShouldCache(false);
        // tries to request server for 3 times
        deleteSchoolRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

        // The clear under the template tag runs before the add, so it is done before this request
        // is queued under the same tag.
        VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("users/%s/deleteSchool");
        VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(deleteSchoolRequest);
    }

    @Override
    protected void onCancel() {
        // nothing to do
    }
}
