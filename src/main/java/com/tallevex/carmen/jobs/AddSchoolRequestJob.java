/*
 * Persisted, network-gated job that sends a user's request to add a new school and reports the
 * outcome through EventBus. The constructor copies the needed fields out of SchoolData and maps
 * its type to a server group array. onRun returns early when the sequence number is below the
 * shared counter. Otherwise it nests the values under newSchool with the stored username and
 * country code and queues a POST. Success and failure each post one event to the school-choice
 * screen and one to the start screen, both with a null payload.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseSchoolActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AddSchoolRequestJob extends Job {

    public static final String TAG = AddSchoolRequestJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private String schoolName;
    private int[] schoolGroup;
    private String city;
    private String region;
    private int letterNumber;
    private int gradeNumber;

    private String extraInfo;

    private JSONObject jsonBody;
    private JsonObjectRequest schoolAddRequest;


    public AddSchoolRequestJob(SchoolData schoolData) {
        super(createParams());

        id = jobCounter.incrementAndGet();

        schoolName = schoolData.getSchoolName();
        city = schoolData.getCity();
        region = schoolData.getState();
        extraInfo = schoolData.getDescription();
        // Only the first element is sent, so the returned array must hold at least one value for
        // the type.
        schoolGroup = SchoolData.getSchoolGroupForServer(schoolData.getSchoolType());
        letterNumber = schoolData.getLetter();
        gradeNumber = schoolData.getGrade();
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("add_school_request");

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

        jsonBody = new JSONObject();
        JSONObject schoolObj = new JSONObject();

        // Username and country code are read when the job runs, unlike the school fields captured
        // at construction.
        schoolObj.put("username", CarmenApp.loadUsername());
        schoolObj.put("countryCode", CarmenApp.loadCountryCode());
        schoolObj.put("city", city);
        // The SchoolData state and description travel under the keys state and comments.
        schoolObj.put("state", region);
        schoolObj.put("schoolName", schoolName);
        schoolObj.put("comments", extraInfo);
        schoolObj.put("letterNumber", letterNumber);
        schoolObj.put("gradeNumber", gradeNumber);
        // Without a try/catch, a JSONException from any put propagates out of onRun and no request
        // or event follows.
        schoolObj.put("group", schoolGroup[0]);

        jsonBody.put("newSchool", schoolObj);

        schoolAddRequest = new JsonObjectRequest(Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("school/request"), jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Response: " + response);
                        // The response body is only logged; listeners learn of success from the
                        // event type alone.
                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.ADD_SCHOOL_REQUEST_RESPONSE, null));
                        EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.ADD_SCHOOL_REQUEST_RESPONSE, null));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error: " + error.toString());
                // Any failure, including one that remains after all retries, produces the ERROR
                // event type on both screens.
                EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.ADD_SCHOOL_REQUEST_ERROR, null));
                EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.ADD_SCHOOL_REQUEST_ERROR, null));
            }
        });

        schoolAddRequest.setTag("school/request");
        schoolAddRequest.setPriority(Request.Priority.HIGH);
        schoolAddRequest.setShouldCache(false);
        schoolAddRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0F));

        // Uses the same string as the tag set above; keep the two in step.
        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/request");
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(schoolAddRequest);
    }

    @Override
    protected void onCancel() {

    }
}
