/*
 * Reports a moment session by posting its session id and the reporter's username to
 * "moment/report", and shows a toast for the outcome. A static map shared by all instances records
 * the newest job id per session. When several reports for one session are waiting, only the last
 * one created sends, and older ones return early from onRun. Jobs share one group, so they run one
 * after another. onRun finishes once the request is queued, and the result is handled only in the
 * Volley listeners.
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

public class ReportContentJob extends Job {

    public static final String TAG = ReportContentJob.class.getSimpleName();

    private static final AtomicInteger jobCounter = new AtomicInteger(
            0);
    /**
     * Maps each session id to the id of the job most recently constructed for it. It is a
     * synchronized map because constructors and onRun can reach it from different threads.
     */
    private static final Map<String, Integer> latestJobPerSession = Collections
            .synchronizedMap(new HashMap<String, Integer>());
    private final int id;
    private final String sessionId;
    private final String reporterUsername;

    private JSONObject jsonBody;
    private JsonObjectRequest contentReportRequest;

    public ReportContentJob(String reporterUsername, String sessionId) {
        super(createParams());

        this.id = jobCounter.incrementAndGet();
        this.reporterUsername = reporterUsername;
        this.sessionId = sessionId;
        // Overwrites any earlier entry. For example, jobs 4 and 5 built for session "s1" leave
        // "s1" mapped to 5, so job 4 skips itself when it runs.
        latestJobPerSession.put(sessionId, id);
    }

    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("report_content");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job for a session sends its request
        Integer latestId = latestJobPerSession.get(sessionId);
        // latestId is unboxed here, so the ids are compared by value rather than by Integer
        // identity. When the map holds no entry for the session, latestId is null and the job goes
        // on to send.
        if (latestId != null && latestId != id) {
            return;
        }

        // send request to report content
        try {
            jsonBody = new JSONObject();
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("username", reporterUsername);

            contentReportRequest = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("moment/report"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // A non-null reply shows the success toast. The else branch shows the
                            // failure toast when the listener receives null.
                            if (response != null) {

                                Log.d(TAG, "content report successful ");
                                Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.content_report_success_text), Toast.LENGTH_SHORT);
                                toastMsg.show();

                            } else {
                                Log.d(TAG, "content report failed.");
                                Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.content_report_failed_text), Toast.LENGTH_SHORT);
                                toastMsg.show();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // log the server response
                            if (error != null) {
                                // Only errors that carry a body reach the status checks. Codes
                                // other than 613 and 614 are logged with no toast. An error with
                                // no response body shows the generic failure toast, and a null
                                // error shows nothing.
                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                    int statusCode = error.networkResponse.statusCode;
                                    String failureResponse = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for content report (" + statusCode + ") " + failureResponse);

                                    // report failed
                                    if (statusCode == 613) {
                                        Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.content_report_failed_text), Toast.LENGTH_SHORT);
                                        toastMsg.show();
                                    }
                                    // already_reported
                                    else if (statusCode == 614) {
                                        Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.content_already_reported_text), Toast.LENGTH_SHORT);
                                        toastMsg.show();
                                    }

                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");

                                    Toast toastMsg = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.content_report_failed_text), Toast.LENGTH_SHORT);
                                    toastMsg.show();

                                }
                            }
                        }
                    }
            );
            // The tag is built per session, so session "abc" gives "moment/report/abc". It matches
            // the string passed to clearRequestQueue below.
            contentReportRequest.setTag("moment/report/" + sessionId);
            contentReportRequest.setPriority(Request.Priority.HIGH);
            contentReportRequest.setShouldCache(false);
            // Same Volley policy as the other jobs: a 10000 ms timeout and up to 3 retries, with
            // multiplier 1 doubling the timeout each time (10 s, 20 s, 40 s, 80 s).
            contentReportRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    3, 1));
        } catch (JSONException e) {
            // A JSON failure nulls the request, so nothing is sent, no toast appears and the job
            // still completes normally.
            jsonBody = null;
            contentReportRequest = null;
        }

        // The clearing step is given this session's tag before the new request is queued, so it
        // concerns only report requests for the same session.
        if (contentReportRequest != null) {
            // clear the queue
            VolleySingleton.getInstance(getApplicationContext()).
                    clearRequestQueue("moment/report/" + sessionId);
            // add request to queue
            VolleySingleton.getInstance(getApplicationContext()).
                    addToRequestQueue(contentReportRequest);
        }
    }

    @Override
    protected void onCancel() {
    }
}
