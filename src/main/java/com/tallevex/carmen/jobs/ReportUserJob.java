/*
 * Reports another user by posting the reported username and the current user's own username to
 * "user/report", then shows a toast for the result. A static map keyed by reported username keeps
 * the id of the newest job created for that user. When several reports against one user are
 * queued, only the last one sends, and the earlier ones return at the start of onRun. Sending is
 * asynchronous: onRun ends after queuing, and the Volley listeners decide which toast appears.
 */
package com.tallevex.carmen.jobs;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUserJob extends Job {

    public static final String TAG = ReportUserJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(
            0);
    /**
     * Maps each reported username to the id of its latest job. The synchronized wrapper lets the
     * constructor and onRun use it from separate threads.
     */
    private static final Map<String, Integer> latestJobIds = Collections.synchronizedMap(
            new HashMap<String, Integer>());
    private final int id;
    private final String reportedUsername;

    private JSONObject jsonBody;
    private JsonObjectRequest userReportRequest;

    public ReportUserJob(String reportedUsername) {
        super(createParams());

        this.id = jobCounter.incrementAndGet();
        this.reportedUsername = reportedUsername;
        // A later job for the same user replaces this entry. For example, jobs 8 then 9 for "bob"
        // leave "bob" mapped to 9, so job 8 will skip.
        latestJobIds.put(reportedUsername, id);
    }

    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("report_user");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job for a user sends its request
        Integer latestId = latestJobIds.get(reportedUsername);
        // Unboxing makes this a numeric comparison. A username with no entry in the map (null)
        // does not block sending.
        if (latestId != null && latestId != id) {
            return;
        }

        // send request to report user
        try {
            jsonBody = new JSONObject();
            jsonBody.put("usernameToReport", reportedUsername);
            // The reporter's own username is read when the job runs, not when it is constructed.
            jsonBody.put("username", CarmenApp.loadUsername());

            userReportRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("user/report"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // A non-null reply gives the success toast. The else branch gives the
                            // failure toast when the listener receives null.
                            if (response != null) {
                                Log.d(TAG, "content report successful ");
                                Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.user_report_success_text), Toast.LENGTH_SHORT);
                                toastMsg.show();
                            } else {
                                Log.d(TAG, "content report failed.");
                                Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.user_report_failed_text), Toast.LENGTH_SHORT);
                                toastMsg.show();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // log the server response
                            if (error != null) {
                                // Status-specific toasts exist only for errors with a body, and
                                // only for 613 and 614; any other code is just logged. A bodiless
                                // error falls back to the generic failure toast, and a null error
                                // is ignored.
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    int statusCode = error.networkResponse.statusCode;
                                    String failureResponse = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for content report (" + statusCode + ") " + failureResponse);

                                    // report failed
                                    if (statusCode == 613) {
                                        Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.user_report_failed_text), Toast.LENGTH_SHORT);
                                        toastMsg.show();
                                    }
                                    // already_reported
                                    else if (statusCode == 614) {
                                        Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.user_already_reported_text), Toast.LENGTH_SHORT);
                                        toastMsg.show();
                                    }

                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");

                                    Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.user_report_failed_text), Toast.LENGTH_SHORT);
                                    toastMsg.show();

                                }
                            }
                        }
                    }
            );
            // The per-user tag, for example "user/report/bob", is reused verbatim for the
            // clearRequestQueue call below.
            userReportRequest.setTag("user/report/" + reportedUsername);
            userReportRequest.setPriority(Request.Priority.HIGH);
            userReportRequest.setShouldCache(false);
            // The 10000 ms initial timeout doubles on each of up to 3 retries because the
            // multiplier is 1, giving four attempts in total.
            userReportRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    3, 1));
        } catch (JSONException e) {
            // Nulling the request on a JSON error makes the check below skip sending, so the job
            // ends silently.
            jsonBody = null;
            userReportRequest = null;
        }

        // Clearing by the same per-user tag before adding limits that step to report requests for
        // this reported username.
        if (userReportRequest != null) {
            // clear the queue
            VolleySingleton.getInstance(getApplicationContext()).
                    clearRequestQueue("user/report/" + reportedUsername);
            // add request to queue
            VolleySingleton.getInstance(getApplicationContext()).
                    addToRequestQueue(userReportRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
