/*
 * Sends one POST to the "moment/users/add" endpoint that invites a list of users to a session, and
 * only logs the outcome. The static counter gives each job an id when it is built, and onRun sends
 * only if no newer job has been built since. onRun then builds the JSON body and a Volley request,
 * and hands it to VolleySingleton. No event is posted and no local data changes, so callers get no
 * result back from this class.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Invites the given users to a moment session. The request body holds the users, the session ID,
 * the current username and the "isAGame" / "isRequested" flags.
 */
public class InviteFriendsRequestJob extends Job {

	public static final String TAG = InviteFriendsRequestJob.class.getSimpleName();

	/**
	 * Shared by every instance in the process, and changed only by the constructor's
	 * incrementAndGet, so it always equals the id of the newest job built.
	 */
	private static final AtomicInteger jobCounter = new AtomicInteger(0);

	private final String sessionId;
	private final ArrayList<String> liveRingersList;

	private final int id;

	private JSONObject jsonBody;
	private JsonObjectRequest shareMomentWithFriends;

	private boolean isAGame, isRequested;

	public InviteFriendsRequestJob(String sessionId, ArrayList<String> liveRingersList, boolean isAGame, boolean isRequested) {
		// Jobs in the "share_moment_with_friends" group run one after another, are persisted
		// across restarts and wait for network.
		super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("share_moment_with_friends"));
		this.id = jobCounter.incrementAndGet();

		this.sessionId = sessionId;
		this.liveRingersList = liveRingersList;
		this.isAGame = isAGame;
		this.isRequested = isRequested;
	}

	@Override
	public void onRun() throws Throwable {
		// if job request is not current / latest share with friend request, ignore. A job restored
		// after a process restart carries an id above the reset counter and still sends.
		if (id < jobCounter.get()) {
			// Worked case: three invites built in a row get ids 1, 2 and 3 and leave the counter
			// at 3, so jobs 1 and 2 return here without sending and only job 3 posts.
			return;
		}

		JSONArray jaLiveRingers;

		try {

			// The body is built on each run, so the username comes from CarmenApp at send time,
			// not at construction.
			jsonBody = new JSONObject();
			jaLiveRingers = new JSONArray(); 
			for (String liveRinger : liveRingersList) { 
				jaLiveRingers.put(liveRinger);
			}
			
			jsonBody.put("liveRingers", jaLiveRingers);
			jsonBody.put("sessionId", sessionId);
			jsonBody.put("username", CarmenApp.loadUsername());
			jsonBody.put("isAGame", isAGame);
			jsonBody.put("isRequested", isRequested);

			String uri = CarmenApp.getLRRestRequestUrlForRequestTag("moment/users/add");


			shareMomentWithFriends = new JsonObjectRequest(Request.Method.POST, uri, jsonBody, 
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null) {
							Log.d(TAG, "invited friends");
						} else {
							Log.d(TAG, "sharing with friend request failed.");
						}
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
								serverErrorDesc = new String(response.data, Charset.forName("UTF-8"));		
								Log.e(TAG, "server return error to share with friend (" + serverErrorCode + ") " + serverErrorDesc);
							} else {
								Log.d(TAG, "Volley response is null or response data is null");
							}
						}
					}
				}
			);

			shareMomentWithFriends.setTag("moment/users/add");
			shareMomentWithFriends.setPriority(Request.Priority.HIGH);
			shareMomentWithFriends.setShouldCache(false);
			// 10000 ms timeout, 3 retries, backoff multiplier 1: each of up to four attempts gets
			// the same 10 s timeout.
			shareMomentWithFriends.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));
			
		} catch (JSONException e) {
			// With both fields null, the check below queues nothing and the job ends without
			// sending.
			jsonBody = null;
			shareMomentWithFriends = null;
		}

		if (shareMomentWithFriends != null) {
			// drop pending requests with the same tag before queueing this one
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("moment/users/add");
			// Nothing in onRun waits for the listeners, so onRun returns once the request is
			// queued, whatever the server answers later.
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(shareMomentWithFriends);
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
