/*
 * Fetches the list of spotlight questions for the device language with a POST and announces the
 * result on the EventBus. Each instance is numbered from a static counter and queued with
 * persistent, network-requiring, high-priority parameters in the "spotlight_list" group. onRun
 * sends the request only if no newer instance exists. The listener turns each question's "name"
 * into a GameSpotlightData and posts SPOTLIGHT_LIST_EVENT with the list. Parse errors and request
 * errors both post SPOTLIGHT_LIST_FAILED with no data.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GameSpotlightData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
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

public class GetSpotlightQuestionsJob extends Job {
    private static final String TAG = GetSpotlightQuestionsJob.class.getSimpleName();
    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private JSONObject jsonBody;
    private JsonObjectRequest getSpotlightListRequest;

    public GetSpotlightQuestionsJob() {
        super(createParams("spotlight_list"));
        this.id = jobCounter.incrementAndGet();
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
        // When the counter reads 0 the job runs whatever its id. Otherwise only the instance whose
        // id matches the counter continues, so with ids 1 and 2 created, job 1 returns.
        if (jobCounter.get() != 0 && this.id != jobCounter.get()) return;

        this.jsonBody = new JSONObject();
        // The body carries only the device language; the server chooses the questions.
        this.jsonBody.put("language", CarmenApp.getDeviceLanguage());
        this.getSpotlightListRequest = new JsonObjectRequest(
                Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("game/qa/questions"),
                this.jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Challenge list response received -> response: " + response);
                        ArrayList<GameSpotlightData> listGameSpotlightData = new ArrayList<GameSpotlightData>();

                        try {
                            // A missing or non-array "questions" field throws here and ends up in
                            // the failure event below.
                            JSONArray questionsJSONArray = response.getJSONArray("questions");
                            for (int i = 0; i < questionsJSONArray.length(); i++) {
                                JSONObject questionJSONObject = questionsJSONArray.getJSONObject(i);
                                GameSpotlightData gameSpotlightData = new GameSpotlightData();
                                // optString gives an empty string when "name" is missing, so such
                                // a question is still added with empty text.
                                gameSpotlightData.setQuestion(questionJSONObject.optString("name"));
                                listGameSpotlightData.add(gameSpotlightData);
                            }
                            // An empty "questions" array posts the success event with an empty
                            // list, not a failure.
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SPOTLIGHT_LIST_EVENT, listGameSpotlightData));
                        } catch (JSONException e) {
                            // Subscribers get the same SPOTLIGHT_LIST_FAILED event whether parsing
                            // failed here or the request failed.
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.SPOTLIGHT_LIST_FAILED, null));
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Challenge list response error!");
                        EventBus.getDefault().post(new MomentActivityEvent(LREventType.SPOTLIGHT_LIST_FAILED, null));
                    }
                }
        );
        // This tag is the same one cleared below, so only requests of this kind are affected
        // before the new one is queued.
        getSpotlightListRequest.setTag("game/qa/questions");
        getSpotlightListRequest.setPriority(Request.Priority.HIGH);
        getSpotlightListRequest.setShouldCache(false);
        getSpotlightListRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));

        if (getSpotlightListRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("game/qa/questions");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getSpotlightListRequest);
        }

    }

    @Override
    protected void onCancel() {

    }
}
