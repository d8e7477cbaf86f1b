/*
 * Requests the list of sounds for the logged-in user with a POST and publishes it app-wide.
 * Construction numbers the instance from a static counter and sets persistent, network-requiring,
 * high-priority parameters in the "get_sound_list" group. onRun lets only the newest instance
 * build a JSON body and a Volley request, then queues it. The success listener turns the "sounds"
 * array into SoundAndAnimationData objects, stores them through CarmenApp.setSoundsList and posts
 * a SOUND_FILE_DOWNLOAD_FINISHED event. Errors are only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSoundListJob extends Job {
    public static final String TAG = GetSoundListJob.class.getSimpleName();
    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * The request body and the request are kept in fields so the catch block can reset both and
     * the check before queueing can see whether building succeeded.
     */
    private JSONObject jsonBody;
    private JsonObjectRequest getSoundListRequest;

    public GetSoundListJob() {
        super(createParams("get_sound_list"));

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
        // Older instances return here without sending anything. For example, after jobs 1 and 2
        // are created, only job 2 sends a request.
        if (this.id != jobCounter.get()) return;

        try {
            this.jsonBody = new JSONObject();
            this.jsonBody.put("username", CarmenApp.loadUsername());
            // The body always carries the user name and a fixed protocol version of 2.
            this.jsonBody.put("version", 2);
            this.getSoundListRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("sound/list"),
                    this.jsonBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A null response is logged and neither the stored list nor any event
                            // is changed.
                            if (response != null) {
                                Log.d(TAG, "Get sound list successful ");
                                JSONArray soundsJSONArray = null;
                                try {
                                    // getJSONArray throws when "sounds" is missing or not an
                                    // array. That jumps to the catch, so the list is not stored
                                    // and no event is posted.
                                    soundsJSONArray = response.getJSONArray("sounds");
                                    Log.d(TAG, "Sound list received = " + soundsJSONArray.toString());

                                    ArrayList<SoundAndAnimationData> soundDataList = new ArrayList<>();
                                    for (int n = 0; n < soundsJSONArray.length(); n++) {
                                        JSONObject soundObject = soundsJSONArray.getJSONObject(n);
                                        // A missing soundName gives a null name, a missing
                                        // numberOfHearts gives a cost of 0, and a missing
                                        // description gives an empty string.
                                        String name = soundObject.optString("soundName", null);
                                        int heartCost = soundObject.optInt("numberOfHearts", 0);
                                        String descriptionText = soundObject.optString("description", "");
                                        String productId = soundObject.optString("productId", null);
                                        // Entries without a productId are skipped. Of three
                                        // entries where one lacks productId, only two reach the
                                        // list.
                                        if (productId != null) {
                                            soundDataList.add(new SoundAndAnimationData(name, heartCost, descriptionText, productId));
                                        }
                                    }
                                    // The stored list is replaced before the event is posted, so
                                    // subscribers that react to the event can read the new list.
                                    // An empty "sounds" array still stores an empty list and posts
                                    // the event.
                                    CarmenApp.setSoundsList(soundDataList);
                                    EventBus.getDefault().post(new StartScreenActivityEvent(LREventType.SOUND_FILE_DOWNLOAD_FINISHED, null));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d(TAG, "get sound list failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null) {
                                NetworkResponse response = error.networkResponse;
                                // Without a network response, for example on a timeout or lost
                                // connection, there is no status code or body to report.
                                if ((response == null) || (response.data == null)) {
                                    Log.d(TAG, "Volley response is null or response data is null");
                                } else {
                                    int statusCode = response.statusCode;
                                    // The error body is decoded as UTF-8 so it can be logged
                                    // together with the HTTP status.
                                    String data = new String(response.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for sound list (" + statusCode + ") " + data);
                                    // Status 611 gets an extra log line and no other handling.
                                    if (statusCode == 611) {
                                        Log.d(TAG, "server returned error 611 in response to get sounds list");
                                    }
                                }
                            }
                        }
                    }
            );
            getSoundListRequest.setTag("sound/list");
            getSoundListRequest.setPriority(Request.Priority.HIGH);
            getSoundListRequest.setShouldCache(false);
            getSoundListRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1f));
        } catch (JSONException e) {
            // Clearing both fields makes the check below skip queueing when the body could not be
            // built.
            this.jsonBody = null;
            this.getSoundListRequest = null;
        }
        // Only a fully built request is queued, after same-tagged requests are cleared.
        if (getSoundListRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("sound/list");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getSoundListRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
