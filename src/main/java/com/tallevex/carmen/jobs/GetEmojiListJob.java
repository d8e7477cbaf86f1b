/*
 * Requests the list of game emojis for the device language and broadcasts the result. onRun first
 * reconciles the shared counter with this job's id, so only the newest job proceeds. It then posts
 * the language to the "game/emojis" endpoint through the shared Volley queue. A successful
 * response is turned into GameEmojiData entries and posted as EMOJI_LIST_EVENT, while a parse
 * failure or network error posts EMOJI_LIST_FAILED with no data.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GameEmojiData;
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

public class GetEmojiListJob extends Job {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Taken from the shared counter at construction and stored with the persisted job, so it keeps
     * its value after a restart.
     */
    private final int id;

    private final static String TAG = GetEmojiListJob.class.getSimpleName();

    private JSONObject jsonBody;
    private JsonObjectRequest getEmojiListRequest;

    public GetEmojiListJob() {
        super(createParams());
        id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // A job restored after a process restart raises the counter to its stored id
        int current = jobCounter.get();
        // The counter only rises here, never falls. For example, after a restart the counter reads
        // 1 from one new job, and a restored job with id 5 raises it to 5 and runs. When the job
        // with id 1 runs later, it finds 5 and returns.
        while (current < id && !jobCounter.compareAndSet(current, id)) {
            current = jobCounter.get();
        }

        // Only the most recently created job of this kind runs
        if (id != jobCounter.get()) {
            return;
        }

        jsonBody = new JSONObject();

        // A JSONException from put leaves onRun by its throws clause, before any request is built.
        jsonBody.put("language", CarmenApp.getDeviceLanguage());
        getEmojiListRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("game/emojis"), jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Challenge list response received");
                ArrayList<GameEmojiData> emojiList = new ArrayList<>();

                try {
                    // Any failure in the array or in one entry abandons the whole list and posts
                    // EMOJI_LIST_FAILED, unlike the per-entry skipping used for moments.
                    JSONArray emojiArray = response.getJSONArray("emojis");
                    JSONObject emojiData;

                    for (int emojiCounter = 0; emojiCounter < emojiArray.length(); emojiCounter++) {
                        emojiData = emojiArray.getJSONObject(emojiCounter);

                        GameEmojiData emoji = new GameEmojiData();

                        // optString without a default yields "" for a missing key, and a missing
                        // "duration" becomes 20.
                        emoji.setId(emojiData.optString("_id"));
                        emoji.setName(emojiData.optString("name"));
                        emoji.setTime(emojiData.optInt("duration", 20));
                        emoji.setEmojiCode(emojiData.optString("emojiCode"));

                        emojiList.add(emoji);
                    }

                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.EMOJI_LIST_EVENT, emojiList));
                } catch (JSONException e){
                    EventBus.getDefault().post(new MomentActivityEvent(LREventType.EMOJI_LIST_FAILED, null));
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Challenge list response error!");
                // The same failure event as for a parse error, so listeners cannot tell the two
                // apart.
                EventBus.getDefault().post(new MomentActivityEvent(LREventType.EMOJI_LIST_FAILED, null));
            }
        });
        getEmojiListRequest.setTag("game/emojis");
        getEmojiListRequest.setPriority(Request.Priority.HIGH);
        getEmojiListRequest.setShouldCache(false);
        getEmojiListRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                3, 1.0F));

        if(getEmojiListRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("game/emojis");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getEmojiListRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
    /**
     * The "emoji_list" group makes these jobs run one at a time. persist keeps them across
     * restarts, which is why onRun reconciles the counter.
     */
    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();

        params.groupBy("emoji_list");
        return params;
    }
}
