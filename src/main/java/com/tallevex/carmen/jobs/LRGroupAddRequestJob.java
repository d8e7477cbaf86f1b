/*
 * Creates a group on the server and saves the group the server returns into local storage. onRun
 * skips a job if a newer one has been built since. It then builds a body with owner, name,
 * description and a members array, and queues a Volley POST tagged "group". The success listener
 * parses "createdGroup" into an LRGroupData, saves it as a one-element list and posts an
 * AddGroupFragmentActivityEvent with the group's id. The error listener posts GROUP_ADD_FAIL with
 * a null id.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Creates a group with the given members on the server and stores the created group locally.
 * The owner is marked as admin in the member list.
 */
public class LRGroupAddRequestJob extends Job {

	public static final String TAG = LRGroupAddRequestJob.class.getSimpleName();

	private static final AtomicInteger jobCounter = new AtomicInteger(0);

	private final String ownerUsername;
	private final String groupName;
	private final String groupDescription;
	private final ArrayList<GroupMember> groupMembers;

	private final int id;

	private JSONObject jsonBody;
	private JsonObjectRequest addGroupRequest;

	public LRGroupAddRequestJob(String ownerUsername, String groupName, String groupDescription, ArrayList<GroupMember> groupMembers) {
		// Add-group jobs share the "add_group" group and run one at a time. They are persisted and
		// wait for network.
		super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("add_group"));
		// Worked case: two creates built before either runs get ids 1 and 2. Job 1 sees 1 < 2 in
		// onRun and returns without sending.
		id = jobCounter.incrementAndGet();

		this.ownerUsername = ownerUsername;
		this.groupName = groupName;
		this.groupDescription = groupDescription;
		this.groupMembers = groupMembers;
	}

	@Override
	public void onRun() throws Throwable {
		// if job request is not current / latest group request, ignore. A job restored after a
		// process restart carries an id above the reset counter and still sends.
		if (id < jobCounter.get()) {
			return;
		}

		try {

			jsonBody = new JSONObject();
			jsonBody.put("ownerUsername", ownerUsername);
			jsonBody.put("name", groupName);
			jsonBody.put("description", groupDescription);
			JSONArray jaLiveRingers = new JSONArray(); 
			JSONObject me ;
			// Worked case: owner "Ann" with members "ann" and "bob" gives isAdmin true and false,
			// since the match ignores case. The owner gets an entry only if listed in
			// groupMembers.
			for (GroupMember groupMember : groupMembers) { 
				me = new JSONObject();
				me.put("username", groupMember.getUsername());
				me.put("isAdmin", groupMember.getUsername().equalsIgnoreCase(ownerUsername));
				jaLiveRingers.put(me);
			}
			jsonBody.put("members", jaLiveRingers);
			
			// Logs the full request body, member usernames included.
			Log.d(LRGroupAddRequestJob.TAG, jsonBody.toString());

			addGroupRequest = new JsonObjectRequest(Request.Method.POST, 
					CarmenApp.getLRRestRequestUrlForRequestTag("group/create"),
					jsonBody, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							// A new list and group are made for each reply, so saveGroupList
							// receives only this one group.
							ArrayList<LRGroupData> groupList = new ArrayList<LRGroupData>();
							LRGroupData groupData = new LRGroupData();
							
							try {
								// If "createdGroup" or any required field is missing, the
								// JSONException is printed and nothing is saved. The event below
								// checks only that response is non-null, so it still reports
								// GROUP_ADD_SUCCESS, with whatever id setId received before the
								// failure.
								JSONObject jobj = response.getJSONObject("createdGroup");						
								
								groupData.setId(jobj.getString("_id"));
								groupData.setName(jobj.getString("name"));
								// A missing description is stored as null rather than as an empty
								// string.
								groupData.setDescription(jobj.optString("description", null));
								groupData.setOwnerUsername(jobj.getString("ownerUsername"));
								groupData.setMembersListJsonArray(jobj.getJSONArray("members"));
								
								//Save the created group
								groupList.add(groupData);
								LRProviderGroupUtils.saveGroupList(getApplicationContext(), groupList);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							Log.d(TAG, "add group request status: " + (response != null ? "true" : "false"));
							EventBus.getDefault().post(new AddGroupFragmentActivityEvent((response != null ? LREventType.GROUP_ADD_SUCCESS : LREventType.GROUP_ADD_FAIL), groupData.getId()));
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							if (error != null) {
								final NetworkResponse response = error.networkResponse;
								// The -1 and empty-string defaults are read only after the branch
								// below overwrites them.
								int serverErrorCode = -1;
								String serverErrorDesc = "";

								// An error that carries a body is logged. GROUP_ADD_FAIL is
								// posted whether or not there is a response or a body.
								if (response != null && response.data != null) {
									serverErrorCode = response.statusCode;
									serverErrorDesc = new String(response.data, Charset.forName("UTF-8"));						
									Log.e(TAG, "server return error for add group (" + serverErrorCode + ") " + serverErrorDesc);
									EventBus.getDefault().post(new AddGroupFragmentActivityEvent((LREventType.GROUP_ADD_FAIL), null));
								} else {
									Log.d(TAG, "Volley response is null or response data is null");
									EventBus.getDefault().post(new AddGroupFragmentActivityEvent((LREventType.GROUP_ADD_FAIL), null));	
								}
							}
						}
					}
					);

			// The tag is "group", not the endpoint path. The clearRequestQueue call below passes
			// the same string.
			addGroupRequest.setTag("group");
			addGroupRequest.setPriority(Request.Priority.HIGH);
			addGroupRequest.setShouldCache(false);
			// 10000 ms timeout, 3 retries, backoff multiplier 1: each of up to four attempts waits
			// 10 s.
			addGroupRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

		} catch (JSONException e) {
			jsonBody = null;
			// With the request null, nothing is queued and no AddGroupFragmentActivityEvent is
			// posted, so no listener hears of this attempt.
			addGroupRequest = null;
		}

		if (addGroupRequest != null) {
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("group");
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(addGroupRequest);;
		}	
	}

	@Override
	public void onAdded() {
		// nothing to do here		
	}

	@Override
	protected void onCancel() {
		// nothing to do here		
	}
}
