/*
 * Persisted, network-gated job that asks the server to block or unblock one target user and
 * applies the result locally. The constructor records its sequence number as the newest for that
 * target in a shared map. onRun skips the job if a later one for the same target exists, builds
 * the body and queues a POST tagged per target. On a reply, unblocking posts a confirmation event,
 * while blocking shows a toast and deletes the target's stored moments. Errors are only logged.
 */
package com.tallevex.carmen.jobs;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.events.BlockedUsersFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockOrUnBlockUserRequestJob extends Job {

    public static final String TAG = BlockOrUnBlockUserRequestJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    /**
     * Maps each target username to the id of the newest job built for it; process-wide, empty
     * after a restart, and synchronized so puts from constructors and gets from onRun can come
     * from different threads.
     */
    private static final Map<String, Integer> latestIdByTarget =
            Collections.synchronizedMap(new HashMap<String, Integer>());

    private final int id;

    private String targetUsername;
    private String action;

    private JSONObject jsonBody;
    private JsonObjectRequest blockUnBlockUserRequest;


    public BlockOrUnBlockUserRequestJob(String targetUsername, String action) {
        super(createParams());

        id = jobCounter.incrementAndGet();

        this.targetUsername = targetUsername;
        // Registered at construction, before the job runs, so a later job for the same user takes
        // over even if this one has not run yet.
        latestIdByTarget.put(targetUsername, id);
        this.action = action;
    }

    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("block_unblock_user");

        return params;
    }


    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type for the same target user sends its request
        Integer latestId = latestIdByTarget.get(targetUsername);
        // Example: block alice (id 1), unblock alice (id 2), block bob (id 3): job 1 finds 2 and
        // returns, jobs 2 and 3 send. A restored job finds no entry and sends.
        if (latestId != null && id != latestId) {
            return;
        }

        try {
            jsonBody = new JSONObject();
            jsonBody.put("username", CarmenApp.loadUsername());
            // The target goes under usernameToBlock for both actions; only action tells them
            // apart.
            jsonBody.put("usernameToBlock", targetUsername);
            jsonBody.put("action", action);

            blockUnBlockUserRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("user/block"), jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // Action values other than "1" and "0" get only this log line and
                                // no local change.
                                Log.d(TAG, "block unblock user request status: ");

                                // "1" unblocks the user, "0" blocks the user
                                if(action.equalsIgnoreCase("1"))
                                {
                                    EventBus.getDefault().post(new BlockedUsersFragmentEvent(LREventType.RECEIVED_UNBLOCK_USER_CONFIRMATION, targetUsername));
                                }
                                else if(action.equalsIgnoreCase("0"))
                                {
                                    String userBlockText = String.format(getApplicationContext().getResources().getString(R.string.user_block_success_text), targetUsername);
                                    // Duration 0 is Toast.LENGTH_SHORT; Volley delivers listener
                                    // calls on the main thread, where the toast is shown.
                                    Toast.makeText(getApplicationContext(),userBlockText,0).show();
                                    // Local moments of the target are removed only once the server
                                    // has accepted the block.
                                    LRProviderMomentUtils.deleteMomentsByUser(getApplicationContext(),targetUsername);
                                }
                               
                            } else {
                                Log.d(TAG, "block unblock user request failed.");
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            int errorCode = networkResponse.statusCode;
                            String errorMessage = new String(networkResponse.data, Charset.forName("UTF-8"));

                            Log.e(TAG, "server return error for block unblock user  request (" + errorCode + ") " + errorMessage);
                            // 611 and 618 differ only in the log; no event is posted on failure,
                            // so a screen waiting for the unblock confirmation receives nothing.
                            if (errorCode == 611) {
                                Log.d(TAG, "Account not found");
                            } else if (errorCode == 618) {
                                Log.d(TAG, "Fail to get block unblock user ");
                            }

                        } else {
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });
            // Appending the target makes the tag per user, and the same per-user string is passed
            // to clearRequestQueue below.
            blockUnBlockUserRequest.setTag("user/block" + targetUsername);
            blockUnBlockUserRequest.setPriority(Request.Priority.HIGH);
            blockUnBlockUserRequest.setShouldCache(false);
            blockUnBlockUserRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    3,
                    1.0F));
        } catch (JSONException e) {
            jsonBody = null;
            blockUnBlockUserRequest = null;
        }

        if (blockUnBlockUserRequest != null) {
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("user/block" + targetUsername);
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(blockUnBlockUserRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
