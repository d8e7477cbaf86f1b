/*
 * Syncs the moments feed and related channel, group and banner data from the server as a persisted
 * background job that needs a network. onRun builds a POST body from the constructor's timestamps
 * and channel ids plus the stored preferred languages, then queues one Volley request. Its success
 * listener moves parsing to a new thread, which hands each array in the response to a save helper,
 * prunes groups the server no longer lists, stores moments and the sync timestamp, and then posts
 * a channel data update event. A static counter shared by all instances makes older, not yet run
 * instances in the same process return without sending a request.
 */
package com.tallevex.carmen.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentRole;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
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

public class GetMomentsListJob extends Job {

    public static final String TAG = GetMomentsListJob.class.getSimpleName();

    /**
     * Incremented once for each constructed instance; onRun compares it with id, so creating a new
     * job makes every earlier instance in this process that has not yet run return without work.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * This instance's position in jobCounter's sequence, fixed at construction.
     */
    private final int id;
    /**
     * Replaced by the constructor argument, which may be null; onRun sends channelIds only when
     * the list is non-null and non-empty.
     */
    private ArrayList<String> channelIdList = new ArrayList<String>();
    /**
     * Filled from the stored preferred languages at the start of each onRun, not at construction.
     */
    private ArrayList<String> languageList = new ArrayList<>();
    /**
     * Sent as lastSync only when above 0; a value of 0 or less leaves the key out of the request
     * body.
     */
    private long lastSync = 0;
    /**
     * Sent as lastTimestampMoment only when above 0.
     */
    private long lastMomentTimeStamp = 0;

    private JsonObjectRequest momentsList;
    private JSONObject jsonBody;
    /**
     * When false, a successful response still saves moments but leaves the stored moments
     * last-sync timestamp unchanged.
     */
    private boolean saveLastTimestamp = true;

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    /**
     * lastTimeStamp becomes lastTimestampMoment and lastSync becomes lastSync in the request body;
     * channelIdList is stored as given, without a copy or a null check.
     */
    public GetMomentsListJob(long lastTimeStamp,
                             long lastSync,
                             ArrayList channelIdList,
                             boolean saveLastTimestamp){

        // The job queue runs jobs in the get_moments_list group one at a time, and persist() keeps
        // a queued job across process restarts, which is how a reloaded job can see a counter of
        // 0.
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("get_moments_list"));
        id = jobCounter.incrementAndGet();

        this.channelIdList = channelIdList;
        this.lastSync = lastSync;
        this.lastMomentTimeStamp = lastTimeStamp;
        this.saveLastTimestamp = saveLastTimestamp;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type runs, or a persisted job after a restart
        if(jobCounter.get() != 0 && id != jobCounter.get()){
            // Example: three jobs built in a row get ids 1, 2 and 3; when job 1 or job 2 runs the
            // counter reads 3, so both return here and only job 3 sends a request.
            return;
        }

        languageList = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(getApplicationContext());

        try {
            jsonBody = new JSONObject();
            // The username goes in unconditionally, while each key below is added only when it
            // holds data, so the smallest body carries the username alone.
            jsonBody.put("username", CarmenApp.loadUsername());

            if(channelIdList != null && !channelIdList.isEmpty()) {
                JSONArray channelIdJSONArray = new JSONArray();
                for (String channelId : channelIdList) {
                    channelIdJSONArray.put(channelId);
                }
                jsonBody.put("channelIds", channelIdJSONArray);
            }

            if(lastSync > 0){
                jsonBody.put("lastSync", lastSync);
            }

            if(lastMomentTimeStamp > 0){
                jsonBody.put("lastTimestampMoment", lastMomentTimeStamp);
            }

            if (languageList!= null && !languageList.isEmpty()) {
                JSONArray languageListJSONArray = new JSONArray();
                for (String language : languageList) {
                    languageListJSONArray.put(language);
                }
                jsonBody.put("languages", languageListJSONArray);
            }

            Log.d(TAG, "Request JSON: " + jsonBody);

            // The request is only built here; it is queued at the end of onRun, after the try
            // block, and is never queued if any put above threw.
            momentsList = new JsonObjectRequest(Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("school/moments/list"),
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers responses on the main thread, so all parsing and
                            // database writes run on a fresh thread; onRun has already returned by
                            // the time they happen.
                            if(response != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "get moments list status: " + response.toString());

                                        try {
                                            // optJSONArray returns null for a missing key or a
                                            // value that is not an array, so each section below is
                                            // skipped on its own when the server omits it.
                                            JSONArray popularSchoolsJsonArray = response.optJSONArray("popularSchools");
                                            JSONArray followingSchoolsJsonArray = response.optJSONArray("followingSchools");
                                            JSONArray momentsJsonArray = response.optJSONArray("moments");
                                            JSONArray groupsJsonArray = response.optJSONArray("groups");
                                            JSONArray existingGroupJsonArray = response.optJSONArray("existingGroups");
                                            JSONArray allSchoolsChannelsJsonArray = response.optJSONArray("allSchoolChannels");
                                            JSONArray allCountryChannelsJsonArray = response.optJSONArray("allCountryChannel");
                                            JSONArray gameOfTheDayChannelsJsonArray = response.optJSONArray("gameOfDayChannels");
                                            JSONArray bannersOfTheDayJsonArray = response.optJSONArray("bannersOfTheDay");
                                            JSONArray gamesOfTheDayJsonArray = response.optJSONArray("gamesOfTheDay");

                                            // Falls back to 0 when missing, which selects the
                                            // device clock further down.
                                            long momentsLastSync = response.optLong("momentsLastSync", 0);

                                            if (popularSchoolsJsonArray != null) {
                                                if(popularSchoolsJsonArray.length() > 0) {
                                                    Log.d(TAG, "popularSchoolsJsonArray size: " + popularSchoolsJsonArray.length());
                                                    // With false, each entry is stored as a channel of
                                                    // type 1 that is neither followed nor owned.
                                                    saveChannels(popularSchoolsJsonArray, false);
                                                }
                                            }

                                            if (followingSchoolsJsonArray != null) {
                                                if(followingSchoolsJsonArray.length() > 0) {
                                                    Log.d(TAG, "followingSchoolsJsonArray size: " + followingSchoolsJsonArray.length());
                                                    // With true, only the first entry is read, and it is
                                                    // merged into the own school kept in shared
                                                    // preferences.
                                                    saveChannels(followingSchoolsJsonArray, true);
                                                }
                                            }

                                            if (allSchoolsChannelsJsonArray != null) {
                                                if(allSchoolsChannelsJsonArray.length() > 0) {
                                                    Log.d(TAG, "allSchoolsChannels size: " + allSchoolsChannelsJsonArray.length());
                                                    // saveAllSchoolsChannels requires _id, name and
                                                    // owner on every entry and stores each channel as
                                                    // followed.
                                                    saveAllSchoolsChannels(allSchoolsChannelsJsonArray);
                                                }
                                            }

                                            if (allCountryChannelsJsonArray != null) {
                                                if(allCountryChannelsJsonArray.length() > 0) {
                                                    Log.d(TAG, "allCountryChannels size: " + allCountryChannelsJsonArray.length());
                                                    // Country channels use the same parser as school
                                                    // channels, so they are stored the same way.
                                                    saveAllSchoolsChannels(allCountryChannelsJsonArray);
                                                }
                                            }

                                            if (groupsJsonArray != null) {
                                                if(groupsJsonArray.length() > 0) {
                                                    Log.d(TAG, "groupsJsonArray size: " + groupsJsonArray.length());
                                                    // saveGroups also posts an MQTT subscribe event
                                                    // listing the groups it saved.
                                                    saveGroups(groupsJsonArray);
                                                }
                                            }

                                            if (gameOfTheDayChannelsJsonArray != null) {
                                                if(gameOfTheDayChannelsJsonArray.length() > 0) {
                                                    Log.d(TAG, "gameOfTheDayChannels size -> " + gameOfTheDayChannelsJsonArray.length());
                                                    // Game-of-the-day channels use the same channel
                                                    // parser again.
                                                    saveAllSchoolsChannels(gameOfTheDayChannelsJsonArray);
                                                }
                                            }

                                            if (bannersOfTheDayJsonArray != null) {
                                                if (bannersOfTheDayJsonArray.length() > 0) {
                                                    Log.d(TAG, "bannersOfTheDay size -> " + bannersOfTheDayJsonArray.length());
                                                    // Only the first banner's startingGame value is
                                                    // used.
                                                    saveBannersOfTheDay(bannersOfTheDayJsonArray);
                                                }
                                            }

                                            // Pruning runs after saveGroups, so groups saved just
                                            // now are in this list. If "existingGroups" is absent,
                                            // no local group is deleted.
                                            ArrayList<LRGroupData> localGroups = LRProviderGroupUtils.getGroupList(getApplicationContext());

                                            // Holds the server's group ids; it stays empty when
                                            // existingGroups is absent, and the null check in the
                                            // loop below keeps that case from deleting every local
                                            // group.
                                            ArrayList<String> ids = new ArrayList<String>();
                                            if(existingGroupJsonArray != null) {
                                                for (int en = 0; en < existingGroupJsonArray.length(); en++) {
                                                    // getString throws JSONException for a null or
                                                    // missing entry, which jumps to the catch at the
                                                    // end, so moments are not saved and the update event
                                                    // is not posted.
                                                    ids.add(existingGroupJsonArray.getString(en));
                                                }
                                            }

                                            // remove local groups the server no longer reports
                                            for (LRGroupData lrgd : localGroups) {
                                                // ids.contains is a linear scan, so this loop costs
                                                // the number of local groups times the number of
                                                // listed ids.
                                                if (existingGroupJsonArray != null && !ids.contains(lrgd.getId())) {
                                                    LRProviderGroupUtils.deleteGroup(getApplicationContext(), lrgd.getId());
                                                    Log.d(TAG, "Deleted group with id." + lrgd.getId());
                                                }
                                            }

                                            // The sync timestamp advances only when a moments
                                            // array came back, even an empty one, and only for
                                            // jobs built with saveLastTimestamp true.
                                            if (momentsJsonArray != null) {
                                                    saveMoments(momentsJsonArray);
                                                    if(saveLastTimestamp) {
                                                        if (momentsLastSync > 0) {
                                                            // Example: when momentsLastSync is 0 or absent,
                                                            // System.currentTimeMillis() is stored instead, so
                                                            // the device clock becomes the next lastSync.
                                                            CarmenApp.saveMomentsLastSyncTimeStamp(momentsLastSync);
                                                        } else {
                                                            CarmenApp.saveMomentsLastSyncTimeStamp(System.currentTimeMillis());
                                                        }
                                                    }
                                            }

                                            if (gamesOfTheDayJsonArray != null) {
                                                // Games of the day share the moment format and go
                                                // through the same parser and the same provider
                                                // call.
                                                saveMoments(gamesOfTheDayJsonArray);
                                            }

                                            // inform subscribers that channel content update event is complete
                                            EventBus.getDefault().post(
                                                    new ChannelFragmentEvent(
                                                            LREventType.CHANNEL_DATA_UPDATE_EVENT,
                                                            null)
                                            );
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            } else {
                                // A null response is only logged, and no update event is posted
                                // for it.
                                Log.d(TAG, "get moments list failed.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures are only logged; beyond the Volley retry policy set below,
                            // nothing retries the request or notifies subscribers.
                            if(error != null) {
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    Log.e(TAG,
                                            "server returned error for get moments list request");
                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");
                                }
                            }
                        }
                    }
            );
            // This tag must stay identical to the string passed to clearRequestQueue below for
            // that call to match earlier requests of this kind.
            momentsList.setTag("school/moments/list");
            momentsList.setPriority(Request.Priority.HIGH);
            momentsList.setShouldCache(false);
            // The initial timeout is 10 seconds with up to 3 retries; Volley adds the multiplier
            // times the current timeout on each retry, so 1.0 doubles it: 10 s, 20 s, 40 s, then
            // 80 s.
            momentsList.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));
        } catch (JSONException e) {
            // A JSONException from any put leaves momentsList null, so the check below sends
            // nothing.
            jsonBody = null;
            momentsList = null;
        }

        if (momentsList != null) {
            // Requests already queued under the same tag are cleared through the singleton before
            // this one is added.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("school/moments/list");
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(momentsList);
        }
    }

    /**
     * All entries are parsed first and then saved in one call. An entry that fails to parse is
     * skipped.
     */
    protected void saveMoments(JSONArray momentsList){
        // Collects the parsed moments; entries that throw are left out, so the list may be shorter
        // than the input array.
        ArrayList<MomentData> moments = new ArrayList <MomentData>();

            try {
                for(int e = 0; e< momentsList.length(); e++) {
                    try {
                    JSONObject json = momentsList.getJSONObject(e);

                    MomentData moment = new MomentData();
                    moment.setSessionId(json.optString("sessionId", null));
                    moment.setHostUsername(json.optString("originatorUsername", null));
                    // A missing event defaults to 1, so only an explicit 0 yields LIVE and every
                    // other value yields ENDED.
                    int event = json.optInt("event", 1);
                    if(event == 0){
                        moment.setMomentStatus(MomentStatus.LIVE);
                    }else{
                        moment.setMomentStatus(MomentStatus.ENDED);
                    }
                    moment.setTimeStamp(json.optString("timestamp", null));
                    // Counts are kept as strings and default to "0" when absent.
                    moment.setLiveViewerCount(json.optString("liveViewerCount", "0"));
                    moment.setHeartsCount(json.optString("heartsCount", "0"));
                    moment.setMomentTag(json.optString("mtag", null));
                    moment.setMomentPicUrl(json.optString("mipic", ""));
                    moment.setReplayViewCount(json.optString("replayViewCount", "0"));
                    moment.setTotalViewerCount(json.optString("totalViewerCount", "0"));
                    // status defaults to -1 when missing.
                    moment.setVideosShareStatus(json.optInt("status",-1));

                    // "share" is required, and a moment without it is skipped.
                    JSONArray shareDataJsonArray = json.getJSONArray("share");

                    ArrayList<ShareData> mShareDataList = new ArrayList <ShareData>();
                    for(int d = 0; d< shareDataJsonArray.length(); d++) {
                        JSONObject jsonshareObject = shareDataJsonArray.getJSONObject(d);
                        ShareData shareData = new ShareData();
                        shareData.set_id(jsonshareObject.optString("_id", null));
                        shareData.setForwardingUsername(jsonshareObject.optString("forwardingUsername", null));
                        shareData.setTypeOfInvitation(jsonshareObject.optInt("typeOfInvitation", -1));

                        JSONObject invitedResponse = null;
                        // With "invited", the object id comes from its objectId; otherwise
                        // "schoolInvited" must exist, and getJSONObject throws when it does not,
                        // which skips the whole moment.
                        if(jsonshareObject.has("invited")){
                            invitedResponse = jsonshareObject.getJSONObject("invited");
                            shareData.setObjectId(invitedResponse.optString("objectId", null));
                        }else{
                            invitedResponse = jsonshareObject.getJSONObject("schoolInvited");
                            // Example: typeOfInvitation 3 reads gradeObjectId, 4 reads
                            // classObjectId, and 2 or any other value reads schoolId.
                            if(shareData.getTypeOfInvitation() == 2){
                                shareData.setObjectId(invitedResponse.optString("schoolId", null));
                            }else if(shareData.getTypeOfInvitation() == 3){
                                shareData.setObjectId(invitedResponse.optString("gradeObjectId", null));
                            }else if(shareData.getTypeOfInvitation() == 4){
                                shareData.setObjectId(invitedResponse.optString("classObjectId", null));
                            }else{
                                shareData.setObjectId(invitedResponse.optString("schoolId", null));
                            }
                        }
                        // invitedName is read from whichever object was chosen above.
                        shareData.setName(invitedResponse.optString("invitedName", null));
                        // Each share copies its parent moment's session id.
                        shareData.setSessionId(moment.getSessionId());
                        shareData.setTimeStamp(jsonshareObject.optString("timestamp", null));

                        // This compares against the literal text "null", which is how optString
                        // renders a JSON null. Type-0 invitations with such an id, or with no id,
                        // fall back to the invited name.
                        if(shareData.getTypeOfInvitation() == 0
                                && (shareData.getObjectId() == null || shareData.getObjectId().equalsIgnoreCase("null"))){
                            shareData.setObjectId(shareData.getName());
                        }

                        mShareDataList.add(shareData);
                    }

                    moment.setShareDataArrayList(mShareDataList);

                    Log.d(TAG, "Moment Tag: "+moment.getMomentTag());

                    // Example: a stored username "host1" and an originatorUsername "HOST1" match
                    // ignoring case, so the moment's role becomes HOST; any other sender gives
                    // PARTICIPANT.
                    if(CarmenApp.loadUsername().equalsIgnoreCase(json.optString("originatorUsername","")))
                        moment.setMomentRole(MomentRole.HOST);
                    else
                        moment.setMomentRole(MomentRole.PARTICIPANT);

                    // "archivedVideos" is read with getJSONArray here and below, so a moment
                    // without it is skipped.
                    Log.d(TAG, "archived videos: " + json.getJSONArray("archivedVideos"));
                    Log.d(TAG, "archived videos: " + json.getString("archivedVideos"));
                    // Each archived video entry is stored as its string form.
                    final JSONArray archivedVideosJsonArray = json.getJSONArray("archivedVideos");
                    ArrayList<String> archivedVideoIds = new ArrayList<String>();
                    for (int en = 0; en < archivedVideosJsonArray.length(); en++) {
                        archivedVideoIds.add(archivedVideosJsonArray.getString(en));
                    }

                    moment.setVideoIds(archivedVideoIds);

                    // A moment is added only after every required field has parsed, so a failure
                    // leaves no partial moment in the list.
                    moments.add(moment);
                    } catch (Exception ex) {
                        Log.d(TAG, "skipped moment. Reason: ", ex);
                    }
                }
                // All collected moments are saved in one provider call even when some entries were
                // skipped; an exception here reaches the outer handler and is only logged.
                LRProviderMomentUtils.saveMomentsList(getApplicationContext(), moments);

                Log.d(TAG, "saved moment list: ");

            } catch (Exception e) {
                Log.d(TAG, "exception was thrown. Reason: ", e);
            }
    }

    /**
     * Parses a channel array into SchoolData entries marked as followed and not owned, then saves
     * them in one call. _id, name and owner are required, and a JSONException on any entry aborts
     * the method before the save, so none of the array is stored.
     */
    private void saveAllSchoolsChannels(final JSONArray allSchoolsList) {
        try {
            ArrayList<SchoolData> mAllSchoolsList = new ArrayList <SchoolData>();
            for(int e = 0; e< allSchoolsList.length(); e++) {
                SchoolData schoolData = new SchoolData();
                JSONObject json = allSchoolsList.getJSONObject(e);

                schoolData.setSchoolId(json.getString("_id"));
                schoolData.setSchoolName(json.getString("name"));
                schoolData.setOwner(json.getString("owner"));
                schoolData.setSchoolStudents(json.optString("studentCount"));
                schoolData.setHeartsSchoolCount(json.optLong("heartsCount"));
                schoolData.setHeartsPrice(json.optInt("heartsRequiredToPublish"));
                schoolData.setDescription(json.optString("description"));
                // typeOfChannel defaults to 0 when missing, unlike saveChannels, which fixes the
                // type at 1.
                schoolData.setChannelType(json.optInt("typeOfChannel"));
                schoolData.setFollowing(true);
                schoolData.setIsOwnSchool(false);

                mAllSchoolsList.add(schoolData);

                // Called for every entry, so the price left stored after the loop is the last
                // entry's heartsRequiredToPublish, or 0 when that key is absent.
                CarmenApp.getInstance().saveAllSchoolsChannelPrice(schoolData.getHeartsPrice());
            }

            LRProviderChannelUtils.saveSchoolList(getApplicationContext(), mAllSchoolsList);

        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * With followingFlag false, every entry becomes a type-1 channel that is neither followed nor
     * owned, and studentCount is required, unlike in saveAllSchoolsChannels. With true, only
     * element 0 is used, and it is merged into the own school stored as JSON in shared
     * preferences. Any exception is caught, so one bad entry discards the whole list.
     */
    protected void saveChannels(final JSONArray channelList, final boolean followingFlag){
        try {
            ArrayList<SchoolData> schoolDataList = new ArrayList <SchoolData>();
            if(!followingFlag) {
                for (int e = 0; e < channelList.length(); e++) {
                    SchoolData schoolData = new SchoolData();
                    JSONObject json = channelList.getJSONObject(e);
                    schoolData.setSchoolId(json.getString("_id"));
                    schoolData.setSchoolName(json.getString("name"));
                    schoolData.setOwner(json.getString("owner"));
                    schoolData.setSchoolStudents(json.getString("studentCount"));
                    schoolData.setHeartsSchoolCount(json.optLong("heartsCount"));
                    schoolData.setChannelType(1);
                    schoolData.setIsOwnSchool(false);
                    schoolData.setFollowing(false);
                    schoolDataList.add(schoolData);
                }
            } else {
                // update the stored own school with the first followed channel's data
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()
                );
                Gson gson = new Gson();
                // Gson returns null for the empty default, so when no own school is stored nothing
                // is updated and an empty list is passed on.
                SchoolData schoolData =  gson.fromJson(
                        preference.getString("ownSchool", ""),
                        SchoolData.class
                );
                if(schoolData != null ){
                    JSONObject json = channelList.getJSONObject(0);
                    schoolData.setSchoolStudents(json.getString("studentCount"));
		            schoolData.setOwner(json.getString("owner"));
                    schoolData.setHeartsSchoolCount(json.optLong("heartsCount"));
                    schoolData.setIsOwnSchool(true);
                    schoolData.setFollowing(true);
                    schoolData.setChannelType(1);
                    // The merged object is written back before the provider save, so later reads
                    // of ownSchool see the new counts.
                    preference.edit().putString("ownSchool", gson.toJson(schoolData)).apply();
                    schoolDataList.add(schoolData);
                }
            }
            // Reached with an empty list when no own school is stored.
            LRProviderChannelUtils.saveSchoolList(getApplicationContext(), schoolDataList);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * _id, name, ownerUsername and members are required; an exception on any entry skips both the
     * save and the subscribe event for the whole batch.
     */
    protected void saveGroups(JSONArray groupsList) {
        ArrayList<LRGroupData> groupsList2 = new ArrayList<LRGroupData>();

        try {
            for(int e = 0; e< groupsList.length(); e++) {
                LRGroupData group = new LRGroupData();
                JSONObject json = groupsList.getJSONObject(e);

                group.setId(json.getString("_id"));
                group.setName(json.getString("name"));
                String description = json.optString("description", null);
                group.setDescription(description);
                group.setOwnerUsername(json.getString("ownerUsername"));

                JSONArray membersJsonArray = json.getJSONArray("members");
                group.setMembersListJsonArray(membersJsonArray);

                groupsList2.add(group);
            }
            LRProviderGroupUtils.saveGroupList(getApplicationContext(), groupsList2);

            // subscribe for MQTT topic Groups
            EventBus.getDefault().post(
                    new StateManagerEvent(LREventType.MQTT_GROUP_TOPIC_SUBSCRIBE, groupsList2)
            );
        } catch(Exception e) {
            Log.d(TAG, "error saving a group: " + e.toString());
        }
    }

    private void saveBannersOfTheDay(JSONArray bannersOfTheDayJsonArray){
        try {
            // Reads only the first banner, and optString gives an empty string when startingGame
            // is absent; an empty array would throw and be caught below, but the only caller
            // checks the length first.
            String objectId = bannersOfTheDayJsonArray.getJSONObject(0).optString("startingGame");
            EventBus.getDefault().post(new MomentsFragmentEvent(LREventType.GAME_OF_DAY_TIME, objectId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
