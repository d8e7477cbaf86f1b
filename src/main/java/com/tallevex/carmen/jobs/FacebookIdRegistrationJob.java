/*
 * Registers the stored Facebook id with the server as a persisted, network-requiring background
 * job. onRun reads phone number, username, UUID, device, push and Facebook values from CarmenApp,
 * builds one JSON POST and hands it to the shared Volley queue. onRun returns as soon as the
 * request is queued, so the job's own completion does not depend on the server reply. The Volley
 * callbacks later report the outcome on the default EventBus as a FacebookAddUserTabFragmentEvent
 * carrying either the server JSON, or a failure with a null payload or the HTTP status. A static
 * counter shared by all instances lets only the newest instance in a process send.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.FacebookAddUserTabFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookIdRegistrationJob extends Job {
    public static final String TAG = FacebookIdRegistrationJob.class.getSimpleName();

    private JsonObjectRequest fbIdRegistrationRequest;
    private JSONObject jsonBody;

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    public FacebookIdRegistrationJob() {
        // HIGH priority, run only with network, persisted across restarts, and grouped under
        // "fbId_registration" so the job queue runs jobs of this group one at a time.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("fbId_registration"));
        // Each construction takes the next counter value, so three jobs built in a row get ids 1,
        // 2 and 3 and leave the counter at 3.
        id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // A job built before a newer one in this process ends here without sending anything or
        // posting any event. The counter is static and starts again at zero, so a job restored
        // after a restart is not skipped.
        if (id < jobCounter.get()) {
            return;
        }

         try {
            // Values are read here, when the job runs, not when it was built, so a job restored
            // after a restart sends whatever is stored at that moment. "id" and "phoneNumber" both
            // carry the loaded phone number.
            jsonBody = new JSONObject();
            jsonBody.put("id", CarmenApp.loadPhoneNumber());
            jsonBody.put("uname", CarmenApp.loadUsername());
            jsonBody.put("phoneNumber", CarmenApp.loadPhoneNumber());
            jsonBody.put("uuid", CarmenApp.loadUUID());
            jsonBody.put("version", CarmenApp.getAppVersion());
            jsonBody.put("model", CarmenApp.getDeviceModel());
            jsonBody.put("platform", CarmenApp.getDevicePlatform());
            jsonBody.put("pushType", CarmenApp.getDevicePushType());
            jsonBody.put("pushId", CarmenApp.getGcmRegistrationId());
            jsonBody.put("fbId", CarmenApp.loadFacebookId());

                fbIdRegistrationRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        CarmenApp.getLRRestRequestUrlForRequestTag("reg"),
                        jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if ( response != null ) {
                                    Log.d(TAG, "Facebook id registration response: " + response.toString());
                                    EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_RESPONSE, response));
                                } else {
                                    Log.d(TAG, "Facebook id registration failed.");
                                    EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, null));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A null error posts nothing, so subscribers get no event for that
                                // request.
                                if ( error != null ) {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    // Without a response body (for example a timeout or no
                                    // connection) FAILED carries null, so subscribers can tell
                                    // this case from a server error, where the payload is the
                                    // integer status code.
                                    if ((networkResponse == null) || (networkResponse.data == null)) {
                                        Log.d(TAG, "Volley response is null or response data is null");
                                        EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, null));
                                    } else {
                                        int statusCode = networkResponse.statusCode;
                                        // The body is decoded as UTF-8 only for the log line; it
                                        // is not passed on in the event.
                                        String responseData = new String(networkResponse.data, Charset.forName("UTF-8"));
                                        Log.e(TAG, "server return error for Facebook id registration (" + statusCode + ") " + responseData);
                                        // 601, 602, 603, 604, 608, 609 and any other status with
                                        // a body post FAILED with the status code.
                                        if ( statusCode == 601 ) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else if ( statusCode == 602 ) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else if (statusCode == 603 ) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else if (statusCode == 604) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else if (statusCode == 608 ) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else if (statusCode == 609 ) {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        } else {
                                            EventBus.getDefault().post(new FacebookAddUserTabFragmentEvent(LREventType.FB_ID_REGISTRATION_FAILED, statusCode));
                                        }
                                    }
                                }
                            }
                        }
                );
                // Tag, priority, no caching and retry settings are all set before the request is
                // queued below. The retry policy gives a 10,000 ms initial timeout and at most 3
                // retries with multiplier 1.0, so one send can make up to four attempts.
                fbIdRegistrationRequest.setTag("reg");
                fbIdRegistrationRequest.setPriority(Request.Priority.HIGH);
                fbIdRegistrationRequest.setShouldCache(false);
                fbIdRegistrationRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        3,
                        1.0F));
            }
        catch (JSONException e) {
            // If any put fails the request is dropped: nothing is queued and no event is posted,
            // so listeners waiting for a reply get none.
            jsonBody = null;
            fbIdRegistrationRequest = null;
        }

        if ( fbIdRegistrationRequest != null ) {
            // Uses the same "reg" tag that was set on the request above, so the two strings must
            // change together.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("reg");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(fbIdRegistrationRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
