/*
 * Fetches the moments for the signed-in user and saves them through the moment provider. A job
 * goes on only if no newer job of this class has been built. It posts the username, and on success
 * passes the "moments" array to saveMoments. saveMoments parses on a new thread, turning each
 * moment and its share entries into MomentData and ShareData and marking the user as host or
 * participant. It saves the whole list in one call at the end. An exception while parsing stops
 * that thread before the save, so nothing from that response is stored, and network errors are
 * only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSchoolMomentsRequestJob extends Job {

    public static final String TAG = GetSchoolMomentsRequestJob.class.getSimpleName();

    /**
     * Build order of this job from jobCounter, checked in onRun.
     */
    private final int id;
    /**
     * Static and per class; it restarts at zero in each new process.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private JSONObject jsonBody;
    private JsonObjectRequest schoolMomentsRequest;

    public GetSchoolMomentsRequestJob() {
        super(createParams("get_school_moments"));
        id = jobCounter.incrementAndGet();
    }

    /**
     * Network is required, the job is persisted, and jobs in this group run one at a time.
     */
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
        // A newer job of this class has been built since this one. Skip, so that only the latest
        // one, or one restored from storage, sends a request.
        if (id < jobCounter.get()) {
            return;
        }

        // There is no try/catch around the body, so a JSONException from put leaves onRun and goes
        // to the job queue.
        jsonBody = new JSONObject();

        jsonBody.put("username", CarmenApp.loadUsername());

        schoolMomentsRequest = new JsonObjectRequest(
                Request.Method.POST,
                CarmenApp.getLRRestRequestUrlForRequestTag("school/moments"),
                jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        // getJSONArray throws when "moments" is missing; the exception is only
                        // printed, so nothing stored changes.
                        JSONArray momentsArray = jsonObject.getJSONArray("moments");

                        if (momentsArray != null) {
                            // Parsing is handed to a new thread, so the listener returns at once.
                            saveMoments(momentsArray);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.data != null) {
                        Log.e(TAG, "server returned error for get school moments request");

                    } else {
                        Log.d(TAG, "Volley response is null or response data is null for get school moments request");
                    }
                }
            }
        });

        // The same string is passed to clearRequestQueue below.
        schoolMomentsRequest.setTag("school/moments");
        schoolMomentsRequest.setPriority(Request.Priority.HIGH);
        schoolMomentsRequest.setShouldCache(false);
        schoolMomentsRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 500,
                3,
                1.0F));

        // The clear call uses the string set as this request's tag, and only after it is the new
        // request added.
        if (schoolMomentsRequest != null) {
            /**
             * clear the volley request queue
             */
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/moments");
            /**
             * send the volley request
             */
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(schoolMomentsRequest);
        }
    }

    /*
     * This method will save the moments arrived for the particular user.
     */
    private void saveMoments(final JSONArray momentsArray) {
        // A fresh thread is started for each response, and it runs on its own after onRun has
        // returned.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<MomentData> momentArray = new ArrayList<MomentData>();

                try {
                    // One exception from any moment jumps to the catch below and skips the save,
                    // so a single bad entry keeps the whole list from being stored.
                    for (int i = 0; i < momentsArray.length(); i++) {
                        // fetching the moments object form array
                        JSONObject momentObject = momentsArray.getJSONObject(i);

                        MomentData momentData = new MomentData();
                        momentData.setSessionId(momentObject.optString("sessionId", null));
                        momentData.setHostUsername(momentObject.optString("originatorUsername", null));

                        // Only an "event" of 0 means LIVE. Any other value, or a missing key,
                        // which reads as 1, gives ENDED.
                        int status = momentObject.optInt("event", 1);

                        if (status == 0) {
                            momentData.setMomentStatus(MomentStatus.LIVE);
                        } else {
                            momentData.setMomentStatus(MomentStatus.ENDED);
                        }
                        momentData.setTimeStamp(momentObject.optString("timestamp", null));
                        // Counts are kept as strings and default to "0" when absent.
                        momentData.setLiveViewerCount(momentObject.optString("liveViewerCount", "0"));
                        momentData.setHeartsCount(momentObject.optString("heartsCount", "0"));
                        momentData.setMomentTag(momentObject.optString("mtag", null));
                        momentData.setMomentPicUrl(momentObject.optString("mipic", ""));
                        momentData.setReplayViewCount(momentObject.optString("replayViewCount", "0"));
                        momentData.setTotalViewerCount(momentObject.optString("totalViewerCount", "0"));
                        // A missing "status" stores -1.
                        momentData.setVideosShareStatus(momentObject.optInt("status", -1));

                        // A moment without a "share" array throws here and aborts the whole parse.
                        JSONArray inviteArray = momentObject.getJSONArray("share");
                        ArrayList<ShareData> shareDataArrayList = new ArrayList<ShareData>();
                        for (int j = 0; j < inviteArray.length(); j++) {
                            JSONObject invitedObject = inviteArray.getJSONObject(j);

                            ShareData shareData = new ShareData();

                            shareData.set_id(invitedObject.optString("_id", null));

                            shareData.setForwardingUsername(invitedObject.optString("forwardingUsername", null));
                            shareData.setTypeOfInvitation(invitedObject.optInt("typeOfInvitation", -1));

                            JSONObject targetUserInfo;

                            // Each share entry carries either an "invited" object or a
                            // "schoolInvited" object. If neither exists, getJSONObject throws and
                            // aborts the parse.
                            if(invitedObject.has("invited")) {

                                targetUserInfo = invitedObject.getJSONObject("invited");

                                shareData.setObjectId(targetUserInfo.optString("objectId", null));

                            } else {

                                targetUserInfo = invitedObject.getJSONObject("schoolInvited");

                                // For school entries, the id key depends on the invitation type: 2
                                // reads schoolId, 3 gradeObjectId and 4 classObjectId. Any other
                                // type falls back to schoolId.
                                if (shareData.getTypeOfInvitation() == 2) {
                                    shareData.setObjectId(targetUserInfo.optString("schoolId", null));
                                } else if (shareData.getTypeOfInvitation() == 3) {
                                    shareData.setObjectId(targetUserInfo.optString("gradeObjectId", null));
                                } else if (shareData.getTypeOfInvitation() == 4) {
                                    shareData.setObjectId(targetUserInfo.optString("classObjectId", null));
                                } else {
                                    shareData.setObjectId(targetUserInfo.optString("schoolId", null));
                                }
                            }

                            // The name is read from whichever object was chosen above.
                            shareData.setName(targetUserInfo.optString("invitedName", null));

                            // Each share is linked to its moment through the moment's session id.
                            shareData.setSessionId(momentData.getSessionId());
                            shareData.setTimeStamp(invitedObject.optString("timestamp", null));
                            // A JSON null read with optString comes back as the text "null". For
                            // type 0 entries with that id, or with no id, the invited name is used as the id.
                            if(shareData.getTypeOfInvitation() == 0
                                    && (shareData.getObjectId() == null
                                    || shareData.getObjectId().equalsIgnoreCase("null"))){
                                shareData.setObjectId(shareData.getName());
                            }
                            shareDataArrayList.add(shareData);
                        }
                        momentData.setShareDataArrayList(shareDataArrayList);

                        Log.d(TAG, "Moment Tag: " + momentData.getMomentTag());

                        // Case is ignored in this match. A missing originator reads as an empty
                        // string for this check, while setHostUsername above stored null for it.
                        if (CarmenApp.loadUsername().equalsIgnoreCase(
                                momentObject.optString("originatorUsername", ""))) {
                            momentData.setMomentRole(MomentRole.HOST);
                        } else {
                            momentData.setMomentRole(MomentRole.PARTICIPANT);
                        }

                        // The archived videos are logged twice, once as an array and once as the
                        // string form. A missing "archivedVideos" key already throws here.
                        Log.d(TAG, "archived videos: " + momentObject
                                .getJSONArray("archivedVideos"));

                        Log.d(TAG, "archived videos: " + momentObject
                                .getString("archivedVideos"));

                        JSONArray videosJsonArray = momentObject.getJSONArray("archivedVideos");
                        ArrayList<String> archivedVideos = new ArrayList<String>();

                        // Each element is read as a string, in server order.
                        for (int k = 0; k < videosJsonArray.length(); k ++){
                            archivedVideos.add(videosJsonArray.getString(k));
                        }

                        momentData.setVideoIds(archivedVideos);

                        momentArray.add(momentData);
                    }// for ends here.

                    // Called once, on the background thread, after every moment has parsed.
                    LRProviderMomentUtils.saveMomentsList(
                            getApplicationContext(), momentArray);

                    Log.d(TAG, "saved moment list: ");

                } catch (Exception ex) {
                    // Catches every exception, JSON errors included, so a failed parse only writes
                    // a log line.
                    Log.d(TAG, "exception was thrown. Reason: ", ex);
                }
            }
        }).start();
    }

    @Override
    protected void onCancel() {

    }

}
