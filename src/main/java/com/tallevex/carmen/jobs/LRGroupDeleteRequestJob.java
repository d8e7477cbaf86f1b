package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.AddGroupFragmentActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a group on the server by id and reports the outcome through
 * AddGroupFragmentActivityEvent, also used by group creation.
 */
public class LRGroupDeleteRequestJob extends Job {

	public static final String TAG = LRGroupEditRequestJob.class.getSimpleName();

	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	private static final ConcurrentHashMap<String, Integer> latestIdByGroup = new ConcurrentHashMap<String, Integer>();

	private final String groupId;
	private final String username;

	private final int id;

	private JSONObject jsonBody;
	private JsonObjectRequest deleteGroupRequest;


	public LRGroupDeleteRequestJob(String groupId, String username) {
		// Runs in the "edit_group" job group, one job at a time with any other job in that group.
		super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("edit_group"));
		id = jobCounter.incrementAndGet();

		this.groupId = groupId;
		latestIdByGroup.put(groupId, id);
		this.username = username;
	}

	@Override
	public void onRun() throws Throwable {
		// if job request is not current / latest request for this group, ignore.
		Integer latestId = latestIdByGroup.get(groupId);
		if (latestId != null && latestId != id) {
			return;
		}

		try {

			jsonBody = new JSONObject();
			// An empty username is left out of the body, so the server then receives only the id.
			if(!username.isEmpty())
				jsonBody.put("username", username);
			jsonBody.put("id", groupId);
			
			Log.d(TAG, jsonBody.toString());

			deleteGroupRequest = new JsonObjectRequest(Request.Method.POST, 
					CarmenApp.getLRRestRequestUrlForRequestTag("group/delete"),
					jsonBody,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d(TAG, "delete group request status: " + (response != null ? "true" : "false"));
							// the group is gone on the server: the owner, who hears no delete notice for a group made in this session, removes it locally
							if (response != null)
								LRProviderGroupUtils.deleteGroup(CarmenApp.getContext(), groupId);
							EventBus.getDefault().post(new AddGroupFragmentActivityEvent((response != null ? LREventType.GROUP_DELETE_SUCCESS : LREventType.GROUP_DELETE_FAIL), null));
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							if (error != null) {
								final NetworkResponse response = error.networkResponse;
								int serverErrorCode = -1;
								String serverErrorDesc = "";

								if (response != null && response.data != null) {
									serverErrorCode = response.statusCode;
									// Decoded with the platform default charset before being
									// parsed as JSON.
									serverErrorDesc = new String(response.data);
									try {
										// The body must be a JSON object with an "error" string.
										// Otherwise the JSONException is printed and
										// GROUP_DELETE_FAIL is posted.
										serverErrorDesc = (new JSONObject(serverErrorDesc)).getString("error");
										Log.e(TAG, "server return error for deleting group (" + serverErrorCode + ") " + serverErrorDesc);
										
										// the group is already gone on the server, so remove it locally as well
										if (serverErrorDesc.equals("group_deleted")) {
											LRProviderGroupUtils.deleteGroup(CarmenApp.getContext(), groupId);
											EventBus.getDefault().post(new AddGroupFragmentActivityEvent(LREventType.GROUP_DELETE_SUCCESS, null));
										} else {
											EventBus.getDefault().post(new AddGroupFragmentActivityEvent(LREventType.GROUP_DELETE_FAIL, null));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										EventBus.getDefault().post(new AddGroupFragmentActivityEvent(LREventType.GROUP_DELETE_FAIL, null));
									}
								} else {
									// GROUP_DELETE_FAIL is also sent when no body came back. Error
									// codes other than "group_deleted" also post
									// GROUP_DELETE_FAIL.
									Log.d(TAG, "Volley response is null or response data is null");
									EventBus.getDefault().post(new AddGroupFragmentActivityEvent((LREventType.GROUP_DELETE_FAIL), null));	
								}
							}
						}
					}
					);

			deleteGroupRequest.setTag("group/delete/" + groupId);
			deleteGroupRequest.setPriority(Request.Priority.HIGH);
			deleteGroupRequest.setShouldCache(false);
			// Attempts wait 10, 20, 40 and 80 s before Volley gives up.
			deleteGroupRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

		} catch (JSONException e) {
			jsonBody = null;
			deleteGroupRequest = null;
		}

		if (deleteGroupRequest != null) {
			// The tag matches setTag above, so a still-queued delete of this group is dropped before
			// this one is added.
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("group/delete/" + groupId);
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(deleteGroupRequest);;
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
