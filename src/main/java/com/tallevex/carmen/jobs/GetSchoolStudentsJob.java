/*
 * Loads the students of one school and posts them on the EventBus as a
 * ChannelMomentsFragmentEvent. The constructor stores the school id, passed in as channelId, and
 * takes a number from the class's counter. onRun goes on only when that number equals the
 * counter's current value. The request body carries the id, and on success each student entry
 * becomes a SchoolMemberData with its letter, grade and heart counts. The event is posted only
 * after every entry has parsed. Any JSONException prints a trace and posts nothing, and network
 * errors are only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SchoolMemberData;
import com.tallevex.carmen.events.ChannelMomentsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSchoolStudentsJob extends Job{

    public static final String TAG = GetSchoolStudentsJob.class.getSimpleName();

    /**
     * Build order of this job; it must equal jobCounter for onRun to send anything.
     */
    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private JSONObject jsonBody;
    /**
     * Sent to the server under the "schoolId" key.
     */
    private final String channelId;
    private JsonObjectRequest channelFollowersListRequest;

    public GetSchoolStudentsJob(String channelId) {
        super(createParams("get_channel_followers_list"));
        id = jobCounter.incrementAndGet();
        this.channelId = channelId;
    }

    /**
     * Network is required, the job is persisted, and jobs in this group run one at a time.
     */
    private static Params createParams(String groupId) {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy(groupId);
        return params;
    }

    @Override
    public void onAdded() {}


    @Override
    public void onRun() throws Throwable {
        // Only the most recently built job of this class in this process passes. For example, with
        // ids 1, 2 and 3 built, the counter reads 3 and jobs 1 and 2 return here.
        if(id != jobCounter.get()) {
            return;
        }

        //only channelId needed as input

        try{

            jsonBody = new JSONObject();

            jsonBody.put("schoolId", channelId);

            // The URL is built from the "school/students" tag alone, and the id travels in the
            // body.
            channelFollowersListRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp
                    .getLRRestRequestUrlForRequestTagV2("school/students"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response != null){
                                Log.d(TAG, "###############get channel followers list status: "+response.toString());

                                try {
                                    // Parses the response's text again into a new object before
                                    // reading it.
                                    JSONObject jsonObj = new JSONObject(response.toString());
                                    JSONArray followersJsonArray = jsonObj.getJSONArray("students");

                                    ArrayList<SchoolMemberData> arrayList = new ArrayList<SchoolMemberData>();
                                    for (int i = 0;i < followersJsonArray.length();i ++){
                                        JSONObject studentInSchool = followersJsonArray.getJSONObject(i);
                                        // optInt gives 0 when letterNumber or gradeNumber is
                                        // missing or not a number.
                                        int letter = studentInSchool.optInt("letterNumber");
                                        int grade = studentInSchool.optInt("gradeNumber");

                                        // studentData is required. getJSONObject throws when it is
                                        // absent, and the catch then drops the whole list without
                                        // posting.
                                        JSONObject studentData = followersJsonArray.getJSONObject(i)
                                                .getJSONObject("studentData");
                                        String studentName = studentData.optString("username");
                                        int heartsBoughtCount = studentData.optInt("heartsBoughtCount");
                                        int heartReceivedCount = studentData.optInt("heartsCount");

                                        // Received hearts come from "heartsCount", and the
                                        // constructor takes them before the bought count.
                                        SchoolMemberData followerData = new SchoolMemberData
                                                (studentName, letter, grade,
                                                        heartReceivedCount, heartsBoughtCount);

                                        arrayList.add(followerData);
                                    }

                                    // Also posted, with an empty list, when "students" is an empty
                                    // array.
                                    EventBus.getDefault().post(new ChannelMomentsFragmentEvent
                                            (LREventType.SCHOOL_STUDENTS_RESPONSE, arrayList));

                                } catch (JSONException e){
                                    e.printStackTrace();
                                }

                            }
                            else{
                                Log.d(TAG, "get channel followers list failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if(error != null) {
                                NetworkResponse response = error.networkResponse;
                                if (response != null && response.data != null) {
                                    Log.e(TAG, "server returned error for get channel followers list request");


                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");
                                }
                            }
                        }

                    });

            // This tag differs from the URL's request tag, and no clear call in this job uses it.
            channelFollowersListRequest.setTag("channel/followers");
            channelFollowersListRequest.setPriority(Request.Priority.HIGH);
            channelFollowersListRequest.setShouldCache(false);
            channelFollowersListRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 500,
                    3,
                    1.0F));

        } catch(JSONException ex)
        {
            // Setting the request to null is what stops the send below.
            jsonBody = null;
            channelFollowersListRequest = null;
        }

        // The request is added without a clear call first.
        if(channelFollowersListRequest!= null) {
            /**
             * send the volley request
             */
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(channelFollowersListRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
