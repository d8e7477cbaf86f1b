/*
 * Registers a username with the server, along with the stored phone, device, push and Facebook
 * identifiers and the country code, and reports the outcome as a RegistrationEvent on the default
 * EventBus. Each instance gets an id from a static counter, and onRun sends only when that id
 * equals the counter. readObject raises the counter to a restored job's id, so a job brought back
 * from storage can still pass that check. A reply posts a success event carrying the JSON. An
 * error with a body posts a failure carrying the status code, and an error without one posts a
 * failure carrying null.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.RegistrationEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameRegistrationJob extends Job
{
	public static final String TAG = UsernameRegistrationJob.class.getSimpleName();

	// This job requires network connectivity, and should be persisted in case the application exits before job
	// completion.

	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	/**
	 * Set when the constructor runs. When an instance is deserialized, the stored value is read
	 * back instead, and readObject below uses it.
	 */
	private final int id = jobCounter.incrementAndGet();
	private String userName;

	/**
	 * Runs when an instance is restored through Java serialization, after the stored fields,
	 * including id, are read. The loop raises the counter to id only if the counter is lower, and
	 * tries again if another thread changes it between get and compareAndSet. Example: with the
	 * counter at 2 and a restored id of 5, the counter becomes 5, so jobs 1 and 2 return early if
	 * they have not yet run, and the next new job gets 6. If the counter is already 7, nothing
	 * changes and job 5 itself returns early.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int current;
		do
		{
			current = jobCounter.get();
		} while (current < id && !jobCounter.compareAndSet(current, id));
	}

	private JsonObjectRequest usernameRegistrationRequest;
	private JSONObject jsonBody;

	public UsernameRegistrationJob(String userName)
	{
		super(createParams());

		this.userName = userName;
	}

	private static Params createParams()
	{
		Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("username_registration");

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

		try
		{

			this.jsonBody = new JSONObject();

			// An empty name falls back to the stored username, so a job created with "" registers
			// the current account name again.
			if (this.userName.isEmpty())
			{
				this.jsonBody.put("uname", CarmenApp.loadUsername());
			} else
			{
				this.jsonBody.put("uname", this.userName);
			}

			this.jsonBody.put("id", CarmenApp.loadPhoneNumber());
			this.jsonBody.put("phoneNumber", CarmenApp.loadPhoneNumber());
			this.jsonBody.put("uuid", CarmenApp.loadUUID());
			this.jsonBody.put("version", CarmenApp.getAppVersion());
			this.jsonBody.put("model", CarmenApp.getDeviceModel());
			this.jsonBody.put("platform", CarmenApp.getDevicePlatform());
			this.jsonBody.put("pushType", CarmenApp.getDevicePushType());
			this.jsonBody.put("pushId", CarmenApp.getGcmRegistrationId());
			this.jsonBody.put("fbId", CarmenApp.loadFacebookId());
			// countryCode is the one field here that UserLanguagesUpdateJob's body lacks; that
			// body carries languages instead.
			this.jsonBody.put("countryCode", CarmenApp.loadCountryCode());

			usernameRegistrationRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("reg"), this.jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response)
				{
					if (response != null)
					{
						Log.d(TAG, "username registration response: " + response.toString());

						// Subscribers receive the raw reply; a null reply is reported as a failure
						// with no payload.
						EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_SUCCESSFUL, response));
					} else
					{
						Log.d(TAG, "username registration failed.");
						EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, null));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (error != null)
					{
						// An error with no network response or no body skips the status branches
						// and posts a failure with null; a null error posts no event at all.
						if (error.networkResponse != null && error.networkResponse.data != null)
						{
							final int statusCode = error.networkResponse.statusCode;

							final String errorMessage = new String(error.networkResponse.data, Charset.forName("UTF-8"));

							Log.e(TAG, "server return error for username registration " + "(" + statusCode + ") " + errorMessage);

							// Statuses 601–604, 608 and 609 are forwarded, each as a failure
							// carrying its status code. Any other status that has a body is
							// forwarded the same way.
							if (statusCode == 601)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else if (statusCode == 602)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else if (statusCode == 603)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else if (statusCode == 604)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else if (statusCode == 608)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else if (statusCode == 609)
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							} else
							{
								EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, statusCode));
							}
						} else
						{
							Log.d(TAG, "Volley response is null or response data is null");
							EventBus.getDefault().post(new RegistrationEvent(LREventType.USERNAME_REGISTRATION_FAILED, null));
						}
					}
				}
			});
			this.usernameRegistrationRequest.setTag("reg");
			this.usernameRegistrationRequest.setPriority(Request.Priority.HIGH);
			this.usernameRegistrationRequest.setShouldCache(false);
			// With at most four attempts at 10, 20, 40 and 80 s, up to 150 s of timeouts can pass
			// before the error listener runs.
			this.usernameRegistrationRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));

		} catch (JSONException e)
		{
			this.jsonBody = null;
			this.usernameRegistrationRequest = null;
		}

		// The request is queued only when the body was built; after a JSONException, onRun returns
		// normally with nothing sent and no event posted.
		if (this.usernameRegistrationRequest != null)
		{
			VolleySingleton.getInstance(getApplicationContext()).clearRequestQueue("reg");
			VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(this.usernameRegistrationRequest);
		}
	}

	@Override
	protected void onCancel()
	{
		// Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
	}
}
