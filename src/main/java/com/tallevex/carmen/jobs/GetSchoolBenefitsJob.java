/*
 * Asks the server for one school's benefit descriptions and reports the outcome on the EventBus as
 * a SchoolRankedFragmentEvent. The caller's position, 0 to 2, picks which event type carries the
 * data, and any other position falls back to the plain data type. Unlike the other jobs here,
 * onRun does not compare the id with the counter, so every job built sends its request. The
 * request goes through addToMultipleRequestQueue with no clear call first. Parse failures and
 * network errors both post an error event with a null list.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.BenefitData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.SchoolRankedFragmentEvent;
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

public class GetSchoolBenefitsJob extends Job {

    public static final String TAG = GetSchoolBenefitsJob.class.getSimpleName();

    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private JSONObject jsonBody;
    private String schoolId;
    private JsonObjectRequest schoolsBenefits;
    /**
     * Caller-given slot; only 0, 1 and 2 map to a position-specific event type.
     */
    private int pos;

    public GetSchoolBenefitsJob(int pos, String schoolId) {
        // All jobs of this class share one group, so the queue runs them one after another.
        super(createParams("get_schools_list"));
        id = jobCounter.incrementAndGet();
        this.schoolId = schoolId;
        this.pos = pos;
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
        // There is no try/catch here, so a JSONException from put leaves onRun and is handled by
        // the job queue.
        jsonBody = new JSONObject();

        jsonBody.put("language", CarmenApp.getDeviceLanguage());

        // The school id and the %s template are handed to CarmenApp to build the URL.
        schoolsBenefits = new JsonObjectRequest(Request.Method.POST, CarmenApp
                .getLRRestRequestUrlForRequestTagV2(schoolId, "schools/%s/action/benefits"), jsonBody,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {

                            Log.d(TAG, "Response -> " + response);

                            ArrayList<BenefitData> arrayList = new ArrayList<BenefitData>();

                            try {

                                // The list sits two levels down, at benefits.benefits.description.
                                // An absent outer object throws and posts the error event. An
                                // absent inner one leaves the list empty and still posts a data
                                // event.
                                JSONObject benefits = response.getJSONObject("benefits");

                                if (benefits.has("benefits")) {

                                    JSONArray descriptionArray = benefits.getJSONObject("benefits")
                                            .getJSONArray("description");

                                    // Each description string becomes one BenefitData, in server
                                    // order.
                                    for (int i = 0;i < descriptionArray.length(); i ++){
                                        arrayList.add(new BenefitData(descriptionArray
                                                .getString(i)));
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                EventBus.getDefault().post(new SchoolRankedFragmentEvent(
                                        LREventType.BENEFITS_DATA_ERROR, null));
                                return;

                            }

                            // This is reached only when parsing succeeded, so a data event never
                            // follows an error event for the same response.
                            LREventType lrEventType = LREventType.BENEFITS_DATA;

                            // For example, pos 1 posts BENEFITS_DATA_POS_1, while pos 5 or -1
                            // matches no case and posts BENEFITS_DATA.
                            switch(pos){
                                case 0:
                                    lrEventType = LREventType.BENEFITS_DATA_POS_0;
                                    break;
                                case 1:
                                    lrEventType = LREventType.BENEFITS_DATA_POS_1;
                                    break;
                                case 2:
                                    lrEventType = LREventType.BENEFITS_DATA_POS_2;
                                    break;
                            }

                            EventBus.getDefault().post(new SchoolRankedFragmentEvent(
                                    lrEventType, arrayList));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;

                // The error event goes out before the response is checked, so timeouts and server
                // errors post the same event; only the log line differs.
                EventBus.getDefault().post(new SchoolRankedFragmentEvent(LREventType.BENEFITS_DATA_ERROR,
                        null));

                if (response != null && response.data != null) {
                    Log.e(TAG, "server returned error for get school benefits request");

                } else {
                    Log.d(TAG, "Volley response is null or response data is null");
                }
            }
        });

        // The tag is the unformatted template, so it is the same for every school.
        schoolsBenefits.setTag("schools/%s/action/benefits");
        schoolsBenefits.setPriority(Request.Priority.HIGH);
        schoolsBenefits.setShouldCache(false);
        // Same 10000 ms start, 3 retries and 1.0 multiplier as the other jobs, giving attempt
        // timeouts of 10, 20, 40 and 80 seconds.
        schoolsBenefits.setRetryPolicy(new DefaultRetryPolicy(20 * 500,
                3,
                1.0F));

        // No clear call precedes this add, unlike the language and moments jobs.
        VolleySingleton.getInstance(getApplicationContext()).addToMultipleRequestQueue(schoolsBenefits);
    }

    @Override
    protected void onCancel() {
    }

}
