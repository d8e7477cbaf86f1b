/*
 * Requests a trivia session token with a GET and announces it on the EventBus. Each instance is
 * numbered from a static counter and queued with persistent, network-requiring, high-priority
 * parameters in the "trivia_token" group. onRun lets only the newest instance build the token URL,
 * wrap it in a Volley request tagged with the class name, clear same-tagged requests and queue it.
 * A response carrying "token" posts GAME_TRIVIA_TOKEN with the token string. Every other outcome
 * posts GAME_TRIVIA_TOKEN_FAILED with no data.
 */
package com.tallevex.carmen.jobs;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTriviaTokenJob extends Job {
    private static final String TAG = GetTriviaTokenJob.class.getSimpleName();
    private final int id;
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    public GetTriviaTokenJob() {
        super(createParams("trivia_token"));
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
        // An instance whose id is not the current counter value returns without sending anything.
        if (this.id != jobCounter.get()) return;

        // The "command=request" query parameter is appended to the token endpoint before the URL
        // is turned into a string.
        Uri myUri = Uri.parse(CarmenApp.getLRRestRequestUrlForRequestTagV2("games/trivia/token")).buildUpon().appendQueryParameter("command", "request").build();
        Request<JSONObject> postReq = new JsonObjectRequest(Request.Method.GET, myUri.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        String logTag = TAG;
                        String logMessage = "onResponse -> response: " + response;
                        try {
                            // getString still throws when "token" holds a non-string value such as
                            // a nested object, and that case lands in the catch below.
                            if (response.has("token")) {
                                String trivaToken = response.getString("token");
                                EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_TOKEN, trivaToken));
                            } else {
                                // A response without "token" is treated as a failure, the same as
                                // a network error.
                                EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_TOKEN_FAILED, null));
                            }
                        } catch (JSONException e) {
                            EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_TOKEN_FAILED, null));
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            String logTag = TAG;
                            String logMessage = "onErrorResponse -> error: " + error.getLocalizedMessage();
                        }
                        // The failure event is posted even when error is null, so subscribers
                        // always get an outcome.
                        EventBus.getDefault().post(new MomentActivityEvent(LREventType.GAME_TRIVIA_TOKEN_FAILED, null));
                    }
                }

        );

        // The class name serves as the tag, so the clear below targets earlier token requests
        // before this one is queued.
        postReq.setTag(TAG);
        postReq.setPriority(Request.Priority.HIGH);
        postReq.setShouldCache(false);
        postReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1f));

        VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue(TAG);
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(postReq);
    }

    @Override
    protected void onCancel() {

    }
}
