/*
 * Sends a follow or unfollow POST for one channel. On a matching reply it writes the new follower
 * count and following status into the locally stored channel. The username is read when the job is
 * built, but the body is built in onRun, and only if this job still holds the newest id from the
 * shared counter. A reply whose id matches channelId updates the channel through
 * LRProviderChannelUtils and then posts three EventBus events. Errors and non-matching replies are
 * only logged and leave local data as it was.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.FollowChannelsUsersSuggestionEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LRChannelFollowRequestJob extends Job {

	public static final String TAG = LRChannelFollowRequestJob.class.getSimpleName();
	private static final AtomicInteger jobCounter = new AtomicInteger(0);

	private final String channelId;

	private final String userName;

	private final int id;

	private JSONObject jsonBody;
	private JsonObjectRequest channelFollowRequest;

	// "1" = follow, "2" = unfollow
	private final String action;

	public LRChannelFollowRequestJob(String channelId, String action) {
		// Follow jobs share the "channel_follow_request" group, so they run one at a time. They
		// are persisted and wait for network.
		super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("channel_follow_request"));
		// Only the most recently constructed follow job, or one restored after a restart, sends;
		// earlier ones return early in onRun.
		id = jobCounter.incrementAndGet();

		this.channelId = channelId;
		// Read now rather than in onRun, so a persisted job sends the username that was current
		// when it was built.
		this.userName = CarmenApp.loadUsername();

		this.action = action;
	}

	@Override
	public void onRun() throws Throwable {
		// if job request is not current / latest channel follow request, ignore. A job restored
		// after a process restart carries an id above the reset counter and still sends.
		if (id < jobCounter.get()) {
			return;
		}

		try {

			jsonBody = new JSONObject();
			jsonBody.put("id", channelId);
			jsonBody.put("username", userName);
			jsonBody.put("action", action);

			channelFollowRequest = new JsonObjectRequest(Request.Method.POST, 
					CarmenApp.getLRRestRequestUrlForRequestTag("channel/follow"),
					jsonBody, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							if (response != null) {
								Log.d(TAG, "Follow request response received ");
								// follower count defaults to 0 when missing from the response
								int followerCount = 0;
									String id = null;

									JSONObject jo = null;
									
									try {
										// The reply is parsed again from its string form. If "id"
										// is missing, getString throws, id stays null and the else
										// branch below only logs it.
										jo = new JSONObject(response.toString());
										id = jo.getString("id");
										followerCount = jo.optInt("followerCount", 0);
									} catch (JSONException e) {
										Log.d(TAG, "Follow request job error "+e.getMessage());
									}

									
									// The match ignores case, so a reply id "AbC" matches a
									// channelId of "abc".
									if(null != id && id.equalsIgnoreCase(channelId)){
										 LRChannelData channel = LRProviderChannelUtils.getChannelById(getApplicationContext(), channelId);
										 Log.d(TAG, "############ Channel follower Count after follow or unfollow = "+followerCount);
										 // For a follow, the new status depends on the stored
										 // access. PRIVATE becomes PENDING_APPROVAL and PUBLIC
										 // becomes FOLLOWING. Any other access keeps the old count
										 // and status, but the channel is still saved and the
										 // events are still posted.
										 if(action.equalsIgnoreCase("1")){
												Log.d(TAG, "Follow request response received for channel =  "+channelId);
												if (channel.getAccess() == LRChannelData.ChannelAccess.PRIVATE) {
													channel.setFollowerCountInt(followerCount);
													channel.setFollowingStatus(LRChannelData.FollowingStatus.PENDING_APPROVAL);
												} else if (channel.getAccess() == LRChannelData.ChannelAccess.PUBLIC) {
													channel.setFollowerCountInt(followerCount);
													channel.setFollowingStatus(LRChannelData.FollowingStatus.FOLLOWING);
												}									
										 } else if (action.equalsIgnoreCase("2")){
											    Log.d(TAG, "Unfollow request response received for channel =  "+channelId);
												// Unfollow sets NOT_FOLLOWING whatever the access.
												// An action other than "1" or "2" changes no field,
												// but the channel is still saved and announced.
												channel.setFollowerCountInt(followerCount);
												channel.setFollowingStatus(LRChannelData.FollowingStatus.NOT_FOLLOWING);
										 }
										 // The save comes before the posts. Of the three events,
										 // only FollowChannelsUsersSuggestionEvent carries
										 // channelId; the other two carry null.
										 LRProviderChannelUtils.saveOrUpdateChannel(getApplicationContext(), channel);
										 EventBus.getDefault().post(new ChannelFragmentEvent(LREventType.CHANNEL_DATA_UPDATE_EVENT, null));
										 EventBus.getDefault().post(new FollowChannelsUsersSuggestionEvent(LREventType.CHANNEL_DATA_UPDATE_EVENT, channelId));
										 EventBus.getDefault().post(new ContactsFragmentEvent(LREventType.RELOAD_DATA, null));
										 
									}else{
										Log.d(TAG, "LRProviderChannelUtils.getChannelById() returned null or non-matching ChannelData");	
									}
							} else {
								Log.d(TAG, "server response is null.");
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

							if (error != null) {
								final NetworkResponse response = error.networkResponse;

								if (response != null && response.data != null) {
									// Errors are only logged. No event is posted, so screens keep
									// the status they showed before the request.
									Log.e(TAG, "server returned error for get channel follow request job. ");
								} else {
									Log.d(TAG, "Volley response is null or response data is null");
								}
							}
						}
					}
					);

			channelFollowRequest.setTag("channel/follow");
			channelFollowRequest.setPriority(Request.Priority.HIGH);
			channelFollowRequest.setShouldCache(false);
			channelFollowRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1));

		} catch (JSONException e) {
			jsonBody = null;
			// With the request null, the check below queues nothing and no event is posted.
			channelFollowRequest = null;
		}

		if (channelFollowRequest != null) {
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("channel/follow");
			// The string passed to clearRequestQueue equals the tag set on the request above.
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(channelFollowRequest);;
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
