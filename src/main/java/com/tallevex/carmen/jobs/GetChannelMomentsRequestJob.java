/*
 * Fetches the moments of a set of channels from the server and stores them locally. The job queue
 * persists the job and runs it only when a network is available. onRun drops out unless this is
 * the newest instance. Otherwise it builds a JSON POST body from the stored username, channel ids,
 * sync markers and preferred languages, and adds a Volley request to the shared queue. The
 * response listener passes the "moments" array to saveMoments, which turns each entry into a
 * MomentData, skips entries that fail to parse, saves the rest through the moment provider, and
 * posts an event when nothing was kept. Network and server errors are only logged.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.events.ChannelMomentsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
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

public class GetChannelMomentsRequestJob extends Job {
    public static final String TAG = GetChannelMomentsRequestJob.class.getSimpleName();

    /**
     * Shared by every instance. Each constructor bumps it, so only the newest job, or one restored
     * from storage, gets past the check in onRun, and the others return without sending anything.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * Fixed at construction from the shared counter, and compared against it in onRun to tell
     * whether a newer job of this kind was created since.
     */
    private final int id;
    private JSONObject jsonBody;
    private ArrayList<String> channelIdList = new ArrayList<>();

    private JsonObjectRequest momentsList;
    /**
     * Replaced on each run with the preferred language codes read from the provider, so the
     * initial empty list is never the one sent.
     */
    private ArrayList<String> languageList = new ArrayList<>();

    /**
     * Zero means unset. onRun adds these markers to the body only when they are positive.
     */
    private long lastSync = 0;
    private long lastMomentTimeStamp = 0;

    public GetChannelMomentsRequestJob(long lastMomentTimeStamp, long lastSync, ArrayList<String> channelIdList) {
        super(createParams());
        id = jobCounter.incrementAndGet();
        this.channelIdList = channelIdList;
        this.lastSync = lastSync;
        this.lastMomentTimeStamp = lastMomentTimeStamp;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    /**
     * The "get_channel_moments" group makes the job queue run these jobs one at a time. persist
     * keeps queued jobs across process restarts, and requireNetwork holds them until a connection
     * is available.
     */
    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("get_channel_moments");
        return params;
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind, or one restored from storage, runs
        if (id < jobCounter.get()) {
            return;
        }

        // The provider result may be null, which the check further down treats like an empty list.
        languageList = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(getApplicationContext());
        try {
            jsonBody = new JSONObject();

            jsonBody.put("username", CarmenApp.loadUsername());

            // A null or empty list leaves "channelIds" out of the body entirely rather than
            // sending an empty array.
            if(channelIdList != null && !channelIdList.isEmpty()){
                JSONArray arr=new JSONArray();
                for (String channelId : channelIdList) {
                    arr.put(channelId);
                }
                jsonBody.put("channelIds", arr);
            }
            // For example, lastSync 0 and lastMomentTimeStamp 1500 yield a body with
            // "lastTimestampMoment": 1500 and no "lastSync" key.
            if(lastSync > 0) {
                jsonBody.put("lastSync", lastSync);
            }
            if(lastMomentTimeStamp > 0) {
                jsonBody.put("lastTimestampMoment", lastMomentTimeStamp);
            }
            if(languageList != null && !languageList.isEmpty()){
                JSONArray languageListForRequest = new JSONArray();
                for (String language :
                        languageList) {
                    languageListForRequest.put(language);
                }

                jsonBody.put("languages", languageListForRequest);
            }

        }catch (JSONException e){
            // Nulling both fields here stops the request from being built and queued below, so a
            // body that fails to encode sends nothing.
            jsonBody = null;
            momentsList = null;
        }

        if(jsonBody != null){
            // The same string serves as the path given to the URL helper, the Volley tag and the
            // key for clearing the queue.
            momentsList = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("school/moments/list"), jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response != null){
                        Log.d(TAG, "get channel moments list status: " +  response.toString());
                        try {
                            // This local array shadows the request field of the same name. A
                            // response without "moments" throws here and is caught below, so
                            // nothing is saved and no event is posted.
                            JSONArray momentsList=response.getJSONArray("moments");
                            if(momentsList != null) {
                                saveMoments(momentsList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        Log.d(TAG, "get channel moments list failed.");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(error != null){
                        if(error.networkResponse != null && error.networkResponse.data != null){
                            Log.e(TAG, "server returned error for get channel moments list request");
                        }else{
                            Log.d(TAG, "Volley response is null or response data is null");
                        }
                    }
                }
            });
            momentsList.setTag("school/moments/list");
            momentsList.setPriority(Request.Priority.HIGH);
            momentsList.setShouldCache(false);
            // 10-second initial timeout with up to 3 retries.
            momentsList.setRetryPolicy(new DefaultRetryPolicy(10000,
                    3, 1.0F));
        }

        if(momentsList != null){
            // clearRequestQueue receives the same tag set on the request by setTag, and is called
            // before the new request is added.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/moments/list");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(momentsList);
        }

    }

    /**
     * Parses each array entry separately, so one bad entry does not block the rest. The kept
     * moments are written in one call to the provider.
     */
    protected void saveMoments(JSONArray momentsList){

        ArrayList<MomentData> momentDataList = new ArrayList<>();
        JSONObject momentObject;

        try {
            for (int i = 0; i < momentsList.length() ; i++) {
                try {

                momentObject = momentsList.getJSONObject(i);

                MomentData momentData = new MomentData();

                momentData.setSessionId(momentObject.optString("sessionId", null));
                momentData.setHostUsername(momentObject.optString("originatorUsername", null));

                // A missing "event" defaults to 1, so only an explicit 0 marks the moment LIVE.
                // For example, 0 gives LIVE, while 1, 2 or an absent key give ENDED.
                if(momentObject.optInt("event", 1) == 0) {
                    momentData.setMomentStatus(MomentStatus.LIVE);
                } else {
                    momentData.setMomentStatus(MomentStatus.ENDED);
                }

                momentData.setTimeStamp(momentObject.optString("timestamp", null));
                // Counts are kept as strings, with "0" when the key is absent.
                momentData.setLiveViewerCount(momentObject.optString("liveViewerCount", "0"));
                momentData.setHeartsCount(momentObject.optString("heartsCount", "0"));
                momentData.setMomentTag(momentObject.optString("mtag", null));
                momentData.setMomentPicUrl(momentObject.optString("mipic", ""));
                momentData.setReplayViewCount(momentObject.optString("replayViewCount", "0"));
                momentData.setTotalViewerCount(momentObject.optString("totalViewerCount", "0"));

                // Falls back to -1 when "status" is absent.
                momentData.setVideosShareStatus(momentObject.optInt("status", -1));

                // Unlike the opt calls, this throws when "channel" is missing or not an array, and
                // that moment is skipped. The same applies to "archivedVideos" below.
                JSONArray channelIdArray = momentObject.getJSONArray("channel");

                ArrayList<String> channelIdStringList = new ArrayList<>();

                for (int j = 0; j < channelIdArray.length(); j++) {
                    channelIdStringList.add(channelIdArray.getString(j));
                }
                momentData.setChannelIdList(channelIdStringList);

                Log.d(TAG, "Moment Tag: " + momentData.getMomentTag());

                // Compares the stored username with "originatorUsername", ignoring case. For
                // example, "host1" and "HOST1" give HOST, while an absent field compares against
                // "" and gives PARTICIPANT.
                if(CarmenApp.loadUsername().equalsIgnoreCase(momentObject.optString("originatorUsername", ""))){
                    momentData.setMomentRole(MomentRole.HOST);
                } else {
                    momentData.setMomentRole(MomentRole.PARTICIPANT);
                }

                Log.d(TAG, "archived videos: " + momentObject.getJSONArray("archivedVideos"));
                Log.d(TAG, "archived videos: " + momentObject.getString("archivedVideos"));
                // list of archived video file names:
                JSONArray videoIdArray = momentObject.getJSONArray("archivedVideos");

                ArrayList<String> videoIds = new ArrayList<>();
                for (int j = 0; j < videoIdArray.length(); j++) {
                    videoIds.add(videoIdArray.getString(j));
                }

                momentData.setVideoIds(videoIds);


                // store the moment data object in the list
                momentDataList.add(momentData);
                } catch (Exception e) {
                    // Catching per entry means one malformed moment drops only that entry.
                    Log.d(TAG, "skipped moment. Reason: ", e);
                }
            }

            // save obtained moments list in the database
            LRProviderMomentUtils.saveMomentsList(getApplicationContext(), momentDataList);

            // Empty here covers both an empty "moments" array and one whose entries all failed to
            // parse.
            if(momentDataList.isEmpty()){
                EventBus.getDefault().post(new ChannelMomentsFragmentEvent(LREventType.NO_MORE_MOMENTS_TO_LOAD, null));
            }

            Log.d(TAG, "saved moment list: ");
        } catch (Exception e) {
            // Reached only by failures outside the per-entry catch, such as in the provider save
            // or the event post.
            Log.e(TAG, "failed to parse or save channel moments list: " + e);
            e.printStackTrace();
        }
    }
}
