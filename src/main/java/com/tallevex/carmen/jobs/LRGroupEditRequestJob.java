/*
 * Builds a group edit as a JSON POST and sends it through Volley from a persisted job that waits
 * for the network. On success it stores the edited group the server returns, and it reports the
 * outcome on the EventBus. The constructor records its id as the latest for its group in a static
 * map shared by all instances, and onRun checks that map. So only the newest edit built for a
 * group in this process sends. onRun assembles the body, builds the request with its listeners,
 * clears the per-group Volley tag and queues it; the listeners run after onRun has returned.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.GroupMember;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.events.AddGroupFragmentActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRGroupEditRequestJob extends Job {

    public final static String TAG = LRGroupEditRequestJob.class.getSimpleName();

    private final int id;
    /**
     * Shared by every instance of this class. Each constructor takes the next value.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * The id of the latest edit built for each group. Empty after a restart, so a restored edit
     * still sends.
     */
    private final static ConcurrentHashMap<String, Integer> latestIdByGroup = new ConcurrentHashMap<String, Integer>();
    private final String username;
    private final String groupName;
    private final String groupDescription;
    private final String groupId;
    /**
     * Each entry becomes a {username, isAdmin} object under membersToUpdate; an empty list leaves
     * that key out of the body.
     */
    private final ArrayList<GroupMember> membersToUpdate;
    private final ArrayList<String> membersToDelete;
    private  JsonObjectRequest editGroupRequest;
    private JSONObject jsonBody;

    public LRGroupEditRequestJob(String groupId, String username, String groupName, String groupDescription,
                                 ArrayList<GroupMember> membersToUpdate, ArrayList<String> membersToDelete) {
        super(createParams());
        this.id = jobCounter.incrementAndGet();
        this.groupId = groupId;
        // Registering here rather than in onRun means a newer edit overtakes older ones as soon as
        // it is constructed, before either runs. Example: edits built with ids 4 then 5 for group
        // g leave g→5, so when id 4 runs it sees 5 and returns. Edits for other groups never touch
        // g's entry.
        latestIdByGroup.put(groupId, this.id);
        this.username = username;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.membersToUpdate = membersToUpdate;
        this.membersToDelete = membersToDelete;
    }

    /**
     * Every edit, whatever its group, shares the "edit_group" group, so the queue runs them one at
     * a time. persist keeps a job across restarts, and requireNetwork holds it until the device is
     * online.
     */
    private static Params createParams() {
        Params params = new Params(Priority.HIGH);
        params.requireNetwork();
        params.persist();
        params.groupBy("edit_group");
        return params;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // An edit overtaken by a newer edit of the same group exits without sending anything.
        Integer latestId = latestIdByGroup.get(groupId);
        if (latestId != null && latestId != id) {
            return; // superseded by a newer edit of this group
        }
        try {
            jsonBody = new JSONObject();
            LRGroupData groupData = new LRGroupData();
            // An empty username, name or description is left out of the body rather than sent as
            // an empty string; id is always sent.
            if (!username.isEmpty()) {
                jsonBody.put("username", username);
            }
            if (!groupName.isEmpty()) {
                jsonBody.put("name", groupName);
            }
            if (!groupDescription.isEmpty()) {
                jsonBody.put("description", groupDescription);
            }
            jsonBody.put("id", groupId);
            JSONArray membersArray = new JSONArray();
            // membersToUpdate is sent only when non-empty, while membersToDelete below is sent
            // even as an empty array.
            if(membersToUpdate.size() > 0) {
                JSONObject memberObject = null;

                for(GroupMember member : membersToUpdate) {
                    memberObject  = new JSONObject();
                    memberObject.put("username", member.getUsername());
                    memberObject.put("isAdmin", member.isAdmin());
                    membersArray.put(memberObject);
                }
                jsonBody.put("membersToUpdate", membersArray);
            }

            JSONArray membersArrayToDelete = new JSONArray(membersToDelete);
            jsonBody.put("membersToDelete", membersArrayToDelete);



            Log.d(TAG, jsonBody.toString());
            editGroupRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    CarmenApp.getLRRestRequestUrlForRequestTag("group/edit"),
                    jsonBody,// json request
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                ArrayList<LRGroupData> groupDatas = new ArrayList<>();
                                LRGroupData groupData = new LRGroupData();
                                // A missing editedGroup, _id, name, ownerUsername or members key
                                // throws and skips the save. Only description is optional, and it
                                // is stored as null when absent.
                                JSONObject groupObject = response.getJSONObject("editedGroup");
                                groupData.setId(groupObject.getString("_id"));
                                groupData.setName(groupObject.getString("name"));
                                groupData.setDescription(groupObject.optString("description", null));
                                groupData.setOwnerUsername(groupObject.getString("ownerUsername"));
                                groupData.setMembersListJsonArray(groupObject.getJSONArray("members"));
                                groupDatas.add(groupData);
                                LRProviderGroupUtils.saveGroupList(
                                        getApplicationContext(),
                                        groupDatas);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            Log.d(TAG, "edit group request status: " + ((response != null) ? "true" : "false"));
                            // The event depends only on response being non-null, not on whether
                            // the parse and save above succeeded.
                            EventBus.getDefault().post(new AddGroupFragmentActivityEvent(((response != null) ? LREventType.GROUP_EDIT_SUCCESS : LREventType.GROUP_EDIT_FAIL), null));
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null error posts nothing. Both branches below post GROUP_EDIT_FAIL
                            // and differ only in what they log.
                            if (error != null) {
                                if ((error.networkResponse != null) &&
                                        (error.networkResponse.data != null)) {

                                    int statusCode = error.networkResponse.statusCode;
                                    String body = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    Log.e(TAG, "server return error for edit group (" + statusCode + ") " + body);

                                    EventBus.getDefault().post(new AddGroupFragmentActivityEvent(LREventType.GROUP_EDIT_FAIL, null));

                                } else {
                                    Log.d(TAG, "Volley response is null or response data is null");

                                    EventBus.getDefault().post(new AddGroupFragmentActivityEvent(LREventType.GROUP_EDIT_FAIL, null));

                                }
                            }
                        }

                    });

            // Per-group tag, matched by the clearRequestQueue call just before queuing.
            editGroupRequest.setTag("group/edit/" + groupId);
            editGroupRequest.setPriority(Request.Priority.HIGH);
            // With the retry policy set next, Volley grows the timeout by the multiplier after
            // each timed-out attempt: 10 s, then 20 s, 40 s and 80 s over one try and three
            // retries.
            editGroupRequest.setShouldCache(false);
            //10 sec timeout, max 3 retries, backoff multiplier 1
            editGroupRequest.setRetryPolicy(new DefaultRetryPolicy(10*1000, 3, 1f));

        } catch (JSONException e) {
            // Nulling the request makes the check below skip queuing. onRun then returns normally,
            // so the job ends with no send and no retry.
            jsonBody = null;
            editGroupRequest = null;
        }
        if (editGroupRequest != null) {
            // A still-queued edit of this group is dropped; edits of other groups stay queued.
            VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("group/edit/" + groupId);
            // onRun returns once the request is queued. A network failure reaches only the error
            // listener and never throws from onRun, so the job queue does not rerun the job for
            // it.
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(editGroupRequest);
        }
    }

    @Override
    protected void onCancel() {

    }
}
