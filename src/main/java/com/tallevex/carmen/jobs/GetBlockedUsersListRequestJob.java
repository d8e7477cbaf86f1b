/*
 * Fetches the current user's block lists from the server in a persisted background job and applies
 * them locally. onRun posts the username to the "blocked/users" endpoint through the shared Volley
 * queue. The response listener stores the users this user has blocked through LRProviderUtils. It
 * also sends the names of users who blocked this user to the state manager as an unsubscribe
 * event. Errors and null replies are only logged, and no event announces a failure.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderUtils;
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

public class GetBlockedUsersListRequestJob extends Job {

    public static final String TAG = GetBlockedUsersListRequestJob.class.getSimpleName();

    private JSONObject jsonBody;
    private JsonObjectRequest getBlockedUsersListRequest;

    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int id;

    public GetBlockedUsersListRequestJob() {
        // Grouped under "blocked_users_list", with network required and persistence, so these jobs
        // run one after another.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("blocked_users_list"));
        id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // The test is equality, not less-than: only the job whose id equals the counter sends.
        // With three built in a row, ids 1 and 2 return and id 3 sends. The static counter starts
        // at zero in each process, so an instance carrying an id from an earlier process runs only
        // if that id happens to match the number of jobs built since.
        if (id != jobCounter.get()) {
            return;
        }

        try {
            jsonBody = new JSONObject();
            jsonBody.put("username", CarmenApp.loadUsername());

            getBlockedUsersListRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("blocked/users"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                Log.d(TAG, "blocked users list request response: " + response);
                                try {
                                    // Both arrays are read before anything is applied, and
                                    // getJSONArray throws when a key is missing. A reply lacking
                                    // "blockedByUsers" therefore saves no blocked list either, and
                                    // the exception is only printed.
                                    JSONArray blockedUser = response.getJSONArray("blockedusers");
                                    JSONArray blockedByUser = response.getJSONArray("blockedByUsers");

                                    if (blockedUser != null) {
                                        ArrayList<LRUserData> blockedUserList = new ArrayList<LRUserData>();
                                        for (int i = 0; i < blockedUser.length(); i++) {
                                            LRUserData blockedData = new LRUserData();
                                            JSONObject blockedUserJsonObject = blockedUser.getJSONObject(i);
                                            // An entry without "username" still adds a user with
                                            // an empty name rather than being skipped.
                                            blockedData.setUserName(blockedUserJsonObject.optString("username", ""));
                                            blockedUserList.add(blockedData);
                                        }// end for
                                        // The list is saved even when the array is empty, so an
                                        // empty array passes an empty list to the provider.
                                        LRProviderUtils.saveBLockedUserList(getApplicationContext(), blockedUserList);
                                    }

                                    if (blockedByUser != null) {
                                        ArrayList<String> blockedByUserList = new ArrayList<String>();
                                        for (int i = 0; i < blockedByUser.length(); i++) {
                                            JSONObject blockedByUserJsonObject = blockedByUser.getJSONObject(i);
                                            String userName = blockedByUserJsonObject.optString("username", "");
                                            blockedByUserList.add(userName);
                                            Log.d(TAG, "Blocked by: " + userName);
                                        }
                                        // The whole list goes in one event; an empty array still
                                        // posts an event with an empty list.
                                        StateManagerEvent stateManagerEvent = new StateManagerEvent(LREventType.MQTT_LIVERINGERS_STATUS_UNSUBSCRIBE, blockedByUserList);
                                        EventBus.getDefault().post(stateManagerEvent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Log.d(TAG, "blocked users list request failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null) {
                                NetworkResponse networkResponse = error.networkResponse;
                                if ((networkResponse == null) || (networkResponse.data == null)) {
                                    Log.d(TAG, "Volley response is null or response data is null");
                                } else {
                                    int statusCode = networkResponse.statusCode;
                                    // Status and body are decoded only for logging; 611 and 618
                                    // get an extra log line, and no error case posts an event.
                                    String responseData = new String(networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for blocked users list request (" + statusCode + ") " + responseData);
                                    if (statusCode == 611) {
                                        Log.d(TAG, "Account not found");
                                    } else if (statusCode == 618) {
                                        Log.d(TAG, "Fail to get blocked users list");
                                    }

                                }
                            }
                        }
                    }
            );

            getBlockedUsersListRequest.setTag("blocked/users");
            getBlockedUsersListRequest.setPriority(Request.Priority.HIGH);
            getBlockedUsersListRequest.setShouldCache(false);
            getBlockedUsersListRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));


        } catch (JSONException e) {
            // A failed put leaves the request null, so the job ends without sending.
            jsonBody = null;
            getBlockedUsersListRequest = null;
        }

        if (getBlockedUsersListRequest != null) {
            // Uses the same tag that was set on the request; the two strings must stay in step.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("blocked/users");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getBlockedUsersListRequest);
        }

    }

    @Override
    protected void onCancel() {

    }

}
