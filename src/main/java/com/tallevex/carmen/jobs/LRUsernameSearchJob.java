/*
 * Searches for a user by username. It posts action "0" with the name to the same "friend" endpoint
 * the add job uses and hands the server's JSON reply to listeners as a USERNAME_SEARCH_RESPONSE
 * event. A static counter shared by all instances lets onRun skip every job but the newest built.
 * Queuing first clears the "usernameSearch" Volley tag. Server errors become
 * INVALID_USERNAME_SEARCH or USERNAME_SEARCH_FAILED events.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.TalleVexAddUserTabFragmentEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job that searches for a user
 * by username
 *
 */
public class LRUsernameSearchJob extends Job {

    public final static String TAG = LRUsernameSearchJob.class.getSimpleName();

    private final int id;
    /**
     * Shared by every instance; each constructor takes the next value, and onRun compares its own
     * id against it.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    private final String inputUsername;
    private  JsonObjectRequest usernameSearchRequest;
    private JSONObject jsonBody;

    public LRUsernameSearchJob(String inputUsername) {
        super(createParams());
        this.id = jobCounter.incrementAndGet();
        this.inputUsername = inputUsername;
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        // Jobs in the "search" group run one at a time, in order; persist keeps them across
        // restarts.
        params.groupBy("search");
        return params;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only an exact match with the counter sends. Example: three searches typed in a row build
        // ids 7, 8 and 9; jobs 7 and 8 see 9 and return, and only job 9 sends.
        if (id != jobCounter.get()) {
            return; // superseded by a newer job
        }
        try {

            jsonBody = new JSONObject();
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("action", "0");
            jsonBody.put("uname", inputUsername);
            // fbId is always sent, as an empty string.
            jsonBody.put("fbId", "");

            usernameSearchRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("friend"),
                    jsonBody,// json request
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if(response != null) {

                                Log.d(TAG, "user name search status: ");
                                // The raw response object is the payload; reading it is left to
                                // the event's receivers.
                                EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                        LREventType.USERNAME_SEARCH_RESPONSE,
                                        response));

                            } else {
                                Log.d(TAG, "username search failed.");
                                EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                        LREventType.USERNAME_SEARCH_FAILED, null));

                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A null error posts nothing. With no network response or body, the
                            // result is USERNAME_SEARCH_FAILED.
                            if (error != null) {
                                if ((error.networkResponse != null) &&
                                        (error.networkResponse.data != null)) {

                                    int statusCode = error.networkResponse.statusCode;
                                    String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));

                                    Log.e(TAG, "server return error for username search (" + statusCode + ") " + body);

                                    // 611, 612 and 613 all map to INVALID_USERNAME_SEARCH. Any
                                    // other status with a body maps to USERNAME_SEARCH_FAILED.
                                    if (statusCode == 611) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.INVALID_USERNAME_SEARCH, null));
                                    } else if (statusCode == 612) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.INVALID_USERNAME_SEARCH, null));
                                    } else if (statusCode == 613) {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.INVALID_USERNAME_SEARCH, null));
                                    } else {
                                        EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                                LREventType.USERNAME_SEARCH_FAILED, null));
                                    }

                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");

                                    EventBus.getDefault().post(new TalleVexAddUserTabFragmentEvent(
                                            LREventType.USERNAME_SEARCH_FAILED, null));
                                }
                            }
                        }

                    });

            // Own tag, separate from LRUserAddRequestJob, cleared before queuing.
            usernameSearchRequest.setTag("usernameSearch");
            // Under the retry policy set next, the timeout doubles after each timed-out attempt:
            // 10 s, 20 s, 40 s, 80 s.
            usernameSearchRequest.setPriority(Request.Priority.HIGH);
            usernameSearchRequest.setShouldCache(false);
            //10 sec timeout, max 3 retries, backoff multiplier 1
            usernameSearchRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, 3, 1f));

        } catch (JSONException e) {
            // Nulling the request skips queuing, and the job ends without a send or a retry.
            jsonBody = null;
            usernameSearchRequest = null;
        }
        if (usernameSearchRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("usernameSearch");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(usernameSearchRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
