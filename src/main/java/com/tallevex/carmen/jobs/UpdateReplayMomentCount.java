/*
 * Asks the server to count a replay view for one session, then stores the replay view count it
 * returns in the local moment data. Each new job takes the next number from a shared counter and
 * records it as the latest for its session in a static map. onRun checks that map, so when several
 * jobs are queued for the same session in this process, only the last one built posts; jobs for
 * other sessions are not affected. The response listener writes the count back through
 * saveUpdatedViewCount only when the returned session matches this job's session.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReplayMomentCount extends Job
{
	public static final String TAG = UpdateReplayMomentCount.class.getSimpleName();

	// This job requires network connectivity, and should be persisted in case the application exits before job
	// completion.

	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	/**
	 * Holds, for each session, the id of the newest job built for it in this process. Because it
	 * is static and in memory, it starts empty in every new process, and its entries are only ever
	 * overwritten.
	 */
	private static final Map<String, Integer> latestIdBySession = new ConcurrentHashMap<String, Integer>();
	/**
	 * Only the newest instance of this class for a session sends; see the check at the top of onRun.
	 */
	private final int id = jobCounter.incrementAndGet();
	private String sessionId;

	private JsonObjectRequest objectRequest;
	private JSONObject jsonBody;

	public UpdateReplayMomentCount(String sessionId)
	{
		super(createParams());

		this.sessionId = sessionId;
		// A null session gets no map entry, so its job never finds a newer rival and always posts.
		if (sessionId != null)
		{
			latestIdBySession.put(sessionId, id);
		}
	}

	private static Params createParams()
	{
		Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("update_moment_replay_count");

		return params;
	}

	@Override
	public void onAdded()
	{
		// Job has been saved to disk.
	}

	@Override
	public void onRun() throws Throwable
	{
		// Job logic goes here.

		Integer latestId = sessionId != null ? latestIdBySession.get(sessionId) : null;
		// Example: jobs built for session "s" get ids 4 and 7, which leaves s→7, so job 4 returns
		// here and job 7 posts. A missing entry means no newer job is known, so the job posts.
		if (latestId != null && id != latestId.intValue())
		{
			// a newer counter has arrived, break out and do not finish the job
			return;
		}

		try
		{
			jsonBody = new JSONObject();
			jsonBody.put("sessionId", this.sessionId);

			objectRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("moment/replayCount/update"), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response)
				{
					// store the updated replay view count in the database
					try
					{
						// getString and getInt throw JSONException when a key is absent; the catch
						// below handles it, so a malformed reply is logged and nothing is stored.
						String sessionId = response.getString("sessionId");
						if (sessionId.equals(UpdateReplayMomentCount.this.sessionId))
						{
							int replayCount = response.getInt("replayViewCount");

							saveUpdatedViewCount(UpdateReplayMomentCount.this.sessionId, replayCount);
						} else
						{
							Log.d(TAG, "Error increasing replay moment view -> response don't match request session id");
						}

					} catch (JSONException e)
					{
						if (e.getLocalizedMessage() != null)
						{
							Log.e(TAG, e.getLocalizedMessage());
						}

						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (error != null)
					{
						final String textMessage = error.getLocalizedMessage();

						if (null != textMessage)
						{
							Log.d(TAG, textMessage);
						}
					}
				}
			});

			// The tag includes the session id, and the same string is passed to clearRequestQueue
			// below, so that call names only this session's tag.
			objectRequest.setTag("moment/replayCount/update/" + this.sessionId);
			objectRequest.setPriority(Request.Priority.HIGH);
			objectRequest.setShouldCache(false);
			// A 10 s first timeout and up to 3 retries; with a multiplier of 1.0, Volley doubles
			// the timeout on each retry (10, 20, 40, 80 s).
			objectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

		} catch (JSONException e)
		{
			jsonBody = null;
			objectRequest = null;

			if (e.getLocalizedMessage() != null)
			{
				Log.d(TAG, e.getLocalizedMessage());
			}
		}

		if (objectRequest != null)
		{
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("moment/replayCount/update/" + this.sessionId);
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(objectRequest);
		}
	}

	private void saveUpdatedViewCount(String sessionId, int replayViewCount)
	{
		LRProviderMomentUtils.updateMomentViewers(getApplicationContext(), sessionId, replayViewCount);
	}

	@Override
	protected void onCancel()
	{
		// Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
	}
}
