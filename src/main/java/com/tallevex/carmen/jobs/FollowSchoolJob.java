/*
 * Asks the server for the current user to follow a school at a given grade and class letter, as a
 * persisted background job. The constructor fixes the school, grade, letter and username; onRun
 * turns them into a JSON POST with a nested student object and queues it with the shared Volley
 * helper. The response listener checks that the reply names the same school, then puts the grade,
 * class and school type into a SchoolData. Every outcome that posts is reported as a
 * RegistrationEvent, and also as a ChooseSchoolActivityEvent when the constructor flag asks for
 * it.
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
import com.tallevex.carmen.events.ChooseSchoolActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.RegistrationEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowSchoolJob extends Job {
    private static final String TAG = FollowSchoolJob.class.getSimpleName();
    private JsonObjectRequest schoolFollowRequest;
    private JSONObject jsonBody;

    private final String userName;
    private final String schoolId;
    private final int grade;
    private final int letter;

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    private boolean postChooseSchoolActivityEvent = false;

    public FollowSchoolJob(final String schoolId, final int grade, int letter, boolean postChooseSchoolActivityEvent) {
        // Persisted and grouped under "school_follow", so queued follow jobs run one at a time and
        // only when the network is up.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("school_follow"));
        Log.d(TAG, "FollowSchoolJob called");

        // The id comes from the static counter shared by every FollowSchoolJob; the newest
        // instance holds the highest id, which onRun uses to skip older ones.
        id = jobCounter.incrementAndGet();
        // The username is captured now, not at run time, so a job restored after a restart still
        // follows with the user who created it.
        userName = CarmenApp.loadUsername();
        this.schoolId = schoolId;
        this.grade = grade;
        this.letter = letter;
        this.postChooseSchoolActivityEvent = postChooseSchoolActivityEvent;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently constructed instance in this process sends, or one restored after
        // a restart. Earlier ones return without posting any event.
        if (id < jobCounter.get()) {
            return;
        }

        try {
            JSONObject jsonStudentObject = new JSONObject();
            jsonStudentObject.put("letterNumber", letter);
            jsonStudentObject.put("student", userName);
            jsonStudentObject.put("schoolId", schoolId);
            jsonStudentObject.put("gradeNumber", grade);

            // The top-level "id" repeats the school id, and "action" is sent as the string "1",
            // not as a number.
            jsonBody = new JSONObject();
            jsonBody.put("id", schoolId);
            jsonBody.put("username", userName);
            jsonBody.put("action", "1");
            jsonBody.put("schoolParams", jsonStudentObject);

                schoolFollowRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        CarmenApp.getLRRestRequestUrlForRequestTag("school/follow"),
                        jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null) {
                                    Log.d(TAG, "Follow request response received ");

                                    JSONObject followResponseForId = null;


                                    String responseSchoolId = null;
                                    String gradeOrClassroomId = null;
                                    String classroomId = null;
                                    int schoolType = 0;
                                    // Created before parsing but filled only after the school
                                    // check passes, so no failure path ever posts it.
                                    SchoolData schoolData = new SchoolData();

                                    // Fields parsed before a failure keep their values
                                    try {
                                        // Reparsing the reply's text gives a separate copy to read
                                        // from. The two getString results that are thrown away
                                        // still act as checks: if "studentCount" or
                                        // "classes"."classNumberOfStudents" is missing, a
                                        // JSONException is raised and FAILED is posted.
                                        followResponseForId = new JSONObject(response.toString());
                                        responseSchoolId = followResponseForId.getString("schoolId");
                                        gradeOrClassroomId = followResponseForId.getString("_id");
                                        followResponseForId.getString("studentCount");
                                        // optInt yields 0 when "group" is absent or not a number,
                                        // so a missing group gives school type 0 rather than a
                                        // failure.
                                        schoolType = followResponseForId.optInt("group");
                                        JSONObject classroom = followResponseForId.getJSONObject("classes");
                                        classroomId = classroom.getString("_id");
                                        classroom.getString("classNumberOfStudents");

                                    } catch (JSONException e) {
                                        Log.d(TAG, "Follow request job error " + e.getMessage());
                                        EventBus.getDefault().post(new RegistrationEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                        if (postChooseSchoolActivityEvent) {
                                            EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                        }
                                        return;
                                    }

                                    // The match ignores case, so a reply with schoolId "ABC12"
                                    // satisfies a job for "abc12"; a differing id leads to FAILED
                                    // with a null payload.
                                    if ((responseSchoolId != null) && (responseSchoolId.equalsIgnoreCase(schoolId))) {
                                        Log.d(TAG, "Follow request response received for school =  " + schoolId);
                                        // The grade id comes from the reply's top-level "_id" and
                                        // the class id from "classes"."_id".
                                        schoolData.setGradeId(gradeOrClassroomId);
                                        schoolData.setClassId(classroomId);
                                        schoolData.setSchoolType(schoolType);
                                        EventBus.getDefault().post(new RegistrationEvent(LREventType.FOLLOW_SCHOOL_SUCCESS, schoolData));
                                        if (postChooseSchoolActivityEvent) {
                                            EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.FOLLOW_SCHOOL_SUCCESS, schoolData));
                                        }
                                    } else {
                                        Log.d(TAG, "LRProviderChannelUtils.getChannelById() returned null or non-matching ChannelData");
                                        EventBus.getDefault().post(new RegistrationEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                        if (postChooseSchoolActivityEvent) {
                                            EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                        }
                                    }

                                } else {
                                    Log.d(TAG, "server response is null.");
                                    EventBus.getDefault().post(new RegistrationEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                    if (postChooseSchoolActivityEvent) {
                                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error != null) {

                                    // For any non-null error the failure events are posted first,
                                    // whether or not a response body exists; the checks below only
                                    // choose the log line.
                                    EventBus.getDefault().post(new RegistrationEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                    if (postChooseSchoolActivityEvent) {
                                        EventBus.getDefault().post(new ChooseSchoolActivityEvent(LREventType.FOLLOW_SCHOOL_FAILED, null));
                                    }

                                    NetworkResponse networkResponse = error.networkResponse;
                                    if ((networkResponse == null) || (networkResponse.data == null)) {
                                        Log.d(TAG, "Volley response is null or response data is null");
                                    } else {
                                        Log.e(TAG, "server returned error for get channel follow request job. ");
                                    }
                                }
                            }
                        }
                );

                // The same tag string is used to clear earlier requests below, so the two must
                // stay in step. The retry settings are a 10,000 ms initial timeout and up to 3
                // retries with multiplier 1.0, so up to four attempts.
                schoolFollowRequest.setTag("school/follow");
                schoolFollowRequest.setPriority(Request.Priority.HIGH);
                schoolFollowRequest.setShouldCache(false);
                schoolFollowRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        3,
                        1.0F));

        } catch (JSONException e) {
            // A failed put leaves the request null, so nothing is sent and no follow event is
            // posted at all.
            jsonBody = null;
            schoolFollowRequest = null;
        }

        if (schoolFollowRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/follow");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(schoolFollowRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
