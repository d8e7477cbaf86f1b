/*
 * Sends a school change for the logged-in user as a POST to the server and turns the reply into
 * EventBus events. The constructor stamps each job with the next value of a static counter. onRun
 * compares that stamp with the counter before doing anything, so a burst of changes sends only the
 * last one. onRun builds the JSON body, attaches the listeners and hands the request to
 * VolleySingleton. The listeners run later: success and HTTP 412 go out as
 * ChooseSchoolActivityEvent, and every other failure goes out as ChooseGradeFragmentEvent.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.ChooseGradeFragmentEvent;
import com.tallevex.carmen.events.ChooseSchoolActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Sends the user's new school, grade and letter to the server and reports the result over the
 * EventBus. Only the most recently created instance, or one restored from storage, does any work.
 */
public class ChangeSchoolJob extends Job {

    /**
     * Used for logging.
     */
    public static final String TAG = ChangeSchoolJob.class.getSimpleName();

    /**
     * Shared by every instance in the process and raised once per constructor call, so its current
     * value is the id of the newest job created since the process started.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    private JSONObject jsonBody;

    private JsonObjectRequest schoolChangeRequest;

    private String schoolId;
    private int    grade;
    private int    letter;
    private String firebaseToken;

    /**
     * Creates a new request to change the school of the user.
     */
    public ChangeSchoolJob(final String firebaseToken, final String schoolId, final int grade, final int letter) {
        // High priority, runs only while a network is available, is written to storage so it
        // survives a restart, and runs one at a time with any other job in the "school_change"
        // group.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("school_change"));
        this.id = jobCounter.incrementAndGet();
        this.schoolId = schoolId;
        this.grade = grade;
        this.letter = letter;
        this.firebaseToken = firebaseToken;
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        // A strict less-than test. With ids 1, 2 and 3 created and the counter at 3, jobs 1 and 2
        // return here and only job 3 sends a request.
        if (this.id < ChangeSchoolJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        // carmen school change request
        jsonBody = new JSONObject();
        // The four school fields are nested under "schoolParams", beside the top-level "token".
        JSONObject schoolParams = new JSONObject();
        schoolParams.put("letterNumber", letter);
        schoolParams.put("student", CarmenApp.loadUsername());
        schoolParams.put("schoolId", schoolId);
        schoolParams.put("gradeNumber", grade);

        jsonBody.put("schoolParams", schoolParams);
        jsonBody.put("token", firebaseToken);

        // The URL is built from the username and the path template. The same template string is
        // reused below as the request tag and as the key passed to clearRequestQueue, so a change
        // to it has to be made in all three places.
        schoolChangeRequest = new JsonObjectRequest(
                Request.Method.POST, 
                CarmenApp.getLRRestRequestUrlForRequestTagV2(
                        CarmenApp.loadUsername(),
                        "users/%s/updateSchool"), 
                        this.jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) { // Start listen for response from carmen server

                                Log.d(ChangeSchoolJob.TAG, "onResponse -> " + response);

                                SchoolData schoolData = new SchoolData();
                                // optString with an empty default turns a missing key into an
                                // empty string, so the SchoolData posted never receives null ids,
                                // even when the reply lacks them.
                                String schoolId_ = response.optString("schoolId", "");
                                String gradeId = response.optString("gradeObjectId", "");
                                String classId = response.optString("classObjectId", "");
                                schoolData.setSchoolId(schoolId_);
                                schoolData.setGradeId(gradeId);
                                schoolData.setClassId(classId);
                                // sending event to ChooseSchoolActivity
                                EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.CHANGE_SCHOOL_REQUEST_RESPONSE, schoolData));

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                                // parse server error response
                                Log.d(ChangeSchoolJob.TAG, "onErrorResponse -> " + volleyError);

                                // A Volley timeout or lost connection arrives with no
                                // networkResponse, and a reply may have no body. Both skip the
                                // status check and fall to the generic error event.
                                if (volleyError != null && volleyError.networkResponse != null
                                        && volleyError.networkResponse.data != null) {

                                    NetworkResponse response = volleyError.networkResponse;
                                    int serverCode = response.statusCode;
                                    String payload = new String(response.data, Charset.forName("UTF-8"));

                                    Log.d(ChangeSchoolJob.TAG, serverCode + " -> " + payload);

                                    // 412 is the only status treated specially. For example, a 500
                                    // goes to ChooseGradeFragment as CHANGE_SCHOOL_REQUEST_ERROR
                                    // instead.
                                    if (serverCode == 412) {

                                        // sending event to ChooseSchoolActivity
                                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.CHANGE_SCHOOL_MAX_REACHED, null));
                                    } else {

                                        // sending event to ChooseGradeFragment
                                        EventBus.getDefault().post(new ChooseGradeFragmentEvent(LREventType.CHANGE_SCHOOL_REQUEST_ERROR, null));
                                    }
                                } else {

                                    // sending event to ChooseGradeFragment
                                    EventBus.getDefault().post(new ChooseGradeFragmentEvent(LREventType.CHANGE_SCHOOL_REQUEST_ERROR, null));
                                }
                            }
                        });

        // tag must match tag within VolleySignleton instance
        schoolChangeRequest.setTag("users/%s/updateSchool");
        // set priority to high
        schoolChangeRequest.setPriority(Request.Priority.HIGH);
        // does not store response in cache
        schoolChangeRequest.setShouldCache(false);
        // tries to request server for 3 times
        schoolChangeRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

        // The clear call runs before the add, so whatever it does to requests under this tag is
        // finished before the new request enters the queue.
        VolleySingleton.getInstance(this.getApplicationContext()).clearRequestQueue("users/%s/updateSchool");
        VolleySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(schoolChangeRequest);
    }

    @Override
    protected void onCancel() {
        // nothing to do
    }
}
