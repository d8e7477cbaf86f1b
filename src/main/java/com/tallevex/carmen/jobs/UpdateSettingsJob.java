/*
 * Sends the user's push-notification switches to the server under the stored username, then copies
 * the settings the server echoes back into the default shared preferences. onRun builds a nested
 * body (the username, then a settings object with enablePush and a soundSettings object holding
 * the three sound flags) and queues one POST. When the reply carries settingsResult,
 * savePushSettings copies each flag present in it to its local preference key. A static counter
 * makes every job whose id is below the current count return early, so rapid changes collapse to
 * the newest job's values.
 */
package com.tallevex.carmen.jobs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSettingsJob extends Job
{
	private static final String TAG = UpdateSettingsJob.class.getSimpleName();

	// This job requires network connectivity, and should be persisted in case the application exits before job
	// completion.

	private static final AtomicInteger jobCounter = new AtomicInteger(0);

	/**
	 * Only the newest instance of this class, or one restored from storage, sends; older ones
	 * return early in onRun.
	 */
	private final int id = jobCounter.incrementAndGet();
	private boolean enablePush;
	private boolean soundAllSchoolPush;
	private boolean soundGlobalPush;
	private boolean soundSchoolPush;

	private JsonObjectRequest updateSettingsRequest;

	private JSONObject jsonBody;

	public UpdateSettingsJob(boolean enablePush, boolean soundAllSchoolPush, boolean soundGlobalPush, boolean soundSchoolPush)
	{
		super(createParams());

		this.enablePush = enablePush;
		this.soundAllSchoolPush = soundAllSchoolPush;
		this.soundGlobalPush = soundGlobalPush;
		this.soundSchoolPush = soundSchoolPush;
	}

	private static Params createParams()
	{
		Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("update_settings");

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

		if (id < jobCounter.get())
		{
			// a newer counter has arrived, break out and do not finish the job
			return;
		}

		// Only jobs whose id is not below the counter get this far. Example: with ids 1, 2 and 3
		// built, jobs 1 and 2 have already returned and job 3 builds the body. None of these puts
		// is inside a try, so a JSONException leaves onRun through its throws clause and no
		// request is queued.
		this.jsonBody = new JSONObject();
		this.jsonBody.put("username", CarmenApp.loadUsername());

		final JSONObject settings = new JSONObject();
		settings.put("enablePush", this.enablePush);

		final JSONObject soundSettings = new JSONObject();
		soundSettings.put("soundAllSchoolPush", this.soundAllSchoolPush);
		soundSettings.put("soundGlobalPush", this.soundGlobalPush);
		soundSettings.put("soundSchoolPush", this.soundSchoolPush);

		settings.put("soundSettings", soundSettings);

		this.jsonBody.put("settings", settings);

		Log.d(TAG, jsonBody.toString());

		this.updateSettingsRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("settings/update"), jsonBody, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response)
			{
				if (response != null)
				{
					try
					{
						Log.d(TAG, "Response -> " + response.toString());

						// The echoed settings are applied only when the reply has settingsResult.
						// getJSONObject throws JSONException if that value is not an object; the
						// exception is logged and the preferences stay as they were.
						if (response.has("settingsResult"))
						{
							savePushSettings(response.getJSONObject("settingsResult"));
						}

					} catch (JSONException e)
					{
						Log.d(TAG, e.getLocalizedMessage());
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error != null)
				{
					Log.d(TAG, "Error -> " + error.getMessage());
				}
			}
		});

		this.updateSettingsRequest.setTag("settings/update");
		this.updateSettingsRequest.setPriority(Request.Priority.HIGH);
		this.updateSettingsRequest.setShouldCache(false);
		// At most four attempts, with timeouts of 10, 20, 40 and 80 s.
		this.updateSettingsRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

		// The clear call uses the same fixed tag set on the request just above; only then is the
		// new request added.
		VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("settings/update");
		VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(this.updateSettingsRequest);

	}

	/**
	 * The server's key names differ from the local preference keys; for example, soundSchoolPush
	 * is stored as notificationsSoundOwnSchool. A flag is written only when its key is present, so
	 * a missing flag keeps its stored value. A present value that optBoolean cannot read as a
	 * boolean, such as JSON null, is stored as true.
	 */
	private void savePushSettings(JSONObject settingsData)
	{
		final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		if (settingsData.has("soundSchoolPush"))
		{
			e.putBoolean("notificationsSoundOwnSchool", settingsData.optBoolean("soundSchoolPush", true));
		}

		if (settingsData.has("soundAllSchoolPush"))
		{
			e.putBoolean("notificationsSoundAllSchools", settingsData.optBoolean("soundAllSchoolPush", true));
		}

		if (settingsData.has("soundGlobalPush"))
		{
			e.putBoolean("notificationsSoundGlobal", settingsData.optBoolean("soundGlobalPush", true));
		}

		if (settingsData.has("enablePush"))
		{
			e.putBoolean("notificationsEnabled", settingsData.optBoolean("enablePush", true));
		}

		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background, so all the flags written here change together.
		e.apply();
	}

	@Override
	protected void onCancel()
	{
		// Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
	}
}
