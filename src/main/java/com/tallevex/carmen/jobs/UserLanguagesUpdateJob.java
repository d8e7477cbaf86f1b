/*
 * Sends the device registration again, this time with the user's preferred language codes, using
 * the same "reg" endpoint and tag as UsernameRegistrationJob. onRun stops if a newer instance has
 * been built in this process or if no username is stored. Otherwise it reads the language codes
 * from the local provider, builds a body from the stored account and device fields, and adds the
 * codes as a JSON array. It then queues one POST whose listeners only log the outcome.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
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

public class UserLanguagesUpdateJob extends Job
{
	public static final String TAG = UserLanguagesUpdateJob.class.getSimpleName();

	// This job requires network connectivity, and should be persisted in case the application exits before job
	// completion.

	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	/**
	 * Ids come from the static counter, so within a process each new job makes every earlier one
	 * stale. The counter starts at zero in each process.
	 */
	private final int id = jobCounter.incrementAndGet();
	private ArrayList<String> languageList = new ArrayList<String>();

	private JsonObjectRequest userRegistrationRequest;
	private JSONObject jsonBody;

	public UserLanguagesUpdateJob()
	{
		super(createParams());
	}

	private static Params createParams()
	{
		Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("registration");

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

		if (id != jobCounter.get())
		{
			// a newer counter has arrived, break out and do not finish the job
			return;
		}

		// Even a job that passes the id check sends nothing until a username has been stored; it
		// simply returns without throwing.
		if (CarmenApp.loadUsername().isEmpty())
		{
			return;
		}

		try
		{
			// This replaces the empty list set at construction, so the codes sent are the ones
			// stored when the job runs, not when it was queued.
			this.languageList = LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(getApplicationContext());

			jsonBody = new JSONObject();

			jsonBody.put("uname", CarmenApp.loadUsername());
			// The stored phone number fills both the id and phoneNumber fields.
			jsonBody.put("id", CarmenApp.loadPhoneNumber());
			jsonBody.put("phoneNumber", CarmenApp.loadPhoneNumber());
			jsonBody.put("uuid", CarmenApp.loadUUID());
			jsonBody.put("version", CarmenApp.getAppVersion());
			jsonBody.put("model", CarmenApp.getDeviceModel());
			jsonBody.put("platform", CarmenApp.getDevicePlatform());
			jsonBody.put("pushType", CarmenApp.getDevicePushType());
			jsonBody.put("pushId", CarmenApp.getGcmRegistrationId());
			jsonBody.put("fbId", CarmenApp.loadFacebookId());

			Log.d(TAG, "Preferred languages = " + this.languageList.toString());

			if (languageList != null)
			{
				// With no codes, the languages key is left out of the body entirely rather than
				// sent as an empty array.
				if (!languageList.isEmpty())
				{
					final JSONArray jsonLanguageArray = new JSONArray();
					for (String currentLanguageCode : languageList)
					{
						jsonLanguageArray.put(currentLanguageCode);
					}

					jsonBody.put("languages", jsonLanguageArray);
				}
			}

			userRegistrationRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("reg"), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response)
				{
					if (response != null)
					{
						Log.d(TAG, "language update registration response: " + response.toString());

					} else
					{
						Log.d(TAG, "language update registration failed.");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (error != null)
					{
						if (error.networkResponse != null && error.networkResponse.data != null)
						{
							final int statusCode = error.networkResponse.statusCode;

							final String errorMessage = new String(error.networkResponse.data, Charset.forName("UTF-8"));

							Log.e(TAG, "server return error for language update  registration " + "(" + statusCode + ") " + errorMessage);
						} else
						{
							Log.d(TAG, "Volley response is null or response data is null");
						}
					}
				}
			});
			userRegistrationRequest.setTag("reg");
			userRegistrationRequest.setPriority(Request.Priority.HIGH);
			userRegistrationRequest.setShouldCache(false);
			userRegistrationRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

		} catch (JSONException e)
		{
			// A JSONException from any put cancels the send: both fields are nulled, the null
			// check below skips queuing, and onRun returns normally.
			jsonBody = null;
			userRegistrationRequest = null;
		}

		if (userRegistrationRequest != null)
		{
			// The "reg" tag passed here is the same one UsernameRegistrationJob sets on its
			// request.
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("reg");
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(userRegistrationRequest);
		}
	}

	@Override
	protected void onCancel()
	{
		// Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
	}
}
