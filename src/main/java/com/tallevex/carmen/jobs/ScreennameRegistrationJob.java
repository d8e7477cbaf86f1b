/*
 * Builds a POST with the stored phone number and the screen name given at construction, hands it
 * to the shared Volley queue, and turns the server's reply into a RegistrationEvent on the default
 * EventBus. The job queue keeps the job across restarts, runs it only with a network, and runs it
 * one at a time with other 'screenname_registration' jobs. onRun only queues the request, so the
 * job finishes before any reply arrives, and the listeners, not the job queue, handle failures. A
 * static counter gives each instance an id so that older instances skip the send.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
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

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the chosen screen name with the stored phone number and reports the outcome as
 * RegistrationEvents. Only the most recently constructed instance, or one restored from storage,
 * sends anything.
 */
public class ScreennameRegistrationJob extends Job {
	public static final String TAG = ScreennameRegistrationJob.class.getSimpleName();
	/**
	 * Static, so it counts constructions in this process only and starts again at 0 after a
	 * relaunch, while a persisted job keeps the id it was given.
	 */
	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	private final int id;
	private String screenName;
	private JSONObject jsonBody;
	private JsonObjectRequest screennameRegistrationRequest;

	public ScreennameRegistrationJob(String screenName) {
		super(createParams());
		// The newest instance holds the highest id; the third job built gets 3, and the counter
		// then reads 3.
		this.id = jobCounter.incrementAndGet();
		this.screenName = screenName;
	}

	/**
	 * High priority, run only with a network, persisted across restarts, and run one at a time
	 * with other jobs in the same group.
	 */
	private static Params createParams() {
		final Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("screenname_registration");
		return params;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		
		// Skips the send when a newer job was built after this one: with jobs 2 and 3 built, job 2
		// sees 2 < 3 and returns. A restored job with id 5 compares against a counter that
		// restarted at 0, so it still runs unless six or more jobs were built since the relaunch.
		if ( id < jobCounter.get() ) {
			return;
		}
		
		try {
			
			jsonBody = new JSONObject();
			jsonBody.put("id", CarmenApp.loadPhoneNumber() );
			jsonBody.put("sname", screenName );

			// The listeners run on Volley's callback after onRun has returned, and they read
			// screenName from this instance at that time.
			screennameRegistrationRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag("screenName"), jsonBody, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(final JSONObject response) {

					// A null reply posts a failure with no payload; the success event carries the
					// screen name instead.
					if ( response != null ) {
						Log.d(TAG, "screen name registration response: " + response.toString() );
						
						// send local event that screenname registration has been successful.
						RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_SUCCESSFUL, screenName );
						EventBus.getDefault().post( event );
					}
					else {
						
						Log.d(TAG, "screen name registration failed." );

						RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, null );
						EventBus.getDefault().post( event );
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError error) {
					
					// A null error posts nothing, so subscribers get no event at all in that case.
					if ( error != null ) {
					
						final NetworkResponse response = error.networkResponse;
						// Errors with no network response or no body, such as a timeout once
						// Volley's retries run out, reach the else branch and post a failure with
						// a null payload.
						if (response != null && response.data != null) {
							final int statusCode = response.statusCode;
							// The body is decoded as UTF-8 only for the log line; the event gets
							// the status code, not the text.
							String json = new String(response.data, Charset.forName("UTF-8"));
							Log.e(TAG, "server return error for screen name registration ("+statusCode+") " + json );
							
							// 601-604, 608 and 609 post a failure event, and the event
							// carries the code. Any other status with a body also posts a
							// failure event carrying the code.
							if ( statusCode == 601 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else if ( statusCode == 602 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else if ( statusCode == 603 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else if ( statusCode == 604 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else if ( statusCode == 608 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else if ( statusCode == 609 ) {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
							else {
								final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, statusCode );
								EventBus.getDefault().post( event );
							}
						}
						else {
							
							Log.d(TAG, "Volley response is null or response data is null" );

							final RegistrationEvent event = new RegistrationEvent(LREventType.SCREENNAME_REGISTRATION_FAILED, null );
							EventBus.getDefault().post( event );
						}
					}
				}
			});
			
			// The tag names the request for the queue, and the clear call below uses the same
			// string.
			screennameRegistrationRequest.setTag( "screenName" );
			screennameRegistrationRequest.setPriority( Request.Priority.HIGH );
			// Caching is off so that each POST reaches the server.
			screennameRegistrationRequest.setShouldCache( false );
	        
	        /* 
	         * Volley configuration:
	         * Timeout: 10 seconds
	         * retries: 3
	         * multiplier: 1.0
	         */
			screennameRegistrationRequest.setRetryPolicy( new DefaultRetryPolicy(10 * 1000, 3, 1.0f) );
		}
		catch (JSONException e ) {
			
			// A failed put leaves no request, so the check below sends nothing and no event is
			// posted.
			jsonBody = null;
			screennameRegistrationRequest = null;
		}
        
        if ( screennameRegistrationRequest != null ) {
        	
			// Clearing by the same tag runs before the add, so it cannot touch the request being
			// added.
			VolleySingleton.getInstance( getApplicationContext() ).clearRequestQueue( "screenName" );
			VolleySingleton.getInstance( getApplicationContext() ).addToRequestQueue( screennameRegistrationRequest );
        }
	}

	@Override
	protected void onCancel() {
	}

}
