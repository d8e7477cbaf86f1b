/*
 * Spends hearts on a sound from the shop: onRun posts the push token, the sound's product id and
 * the caller's current heart count, and the reply updates the stored spent-hearts total and the
 * list of unlocked sounds. Both outcomes go out as MomentActivityEvents that carry the same
 * SoundAndAnimationData, and failures are also sent to Localytics. onRun only queues the request,
 * so the job ends before the reply arrives.
 */
package com.tallevex.carmen.jobs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.JsonObjectRequest;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.data.SoundAndAnimationData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentActivityEvent;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class UnlockSoundJob extends Job{
	public static final String TAG = UnlockSoundJob.class.getSimpleName();
	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	private final int id;
	private JSONObject jsonBody;
	private JsonObjectRequest unlockSoundRequest;
	private SoundAndAnimationData data;
	private String firebaseToken;
	private long currentMomentHeartsCount;

	public UnlockSoundJob(String firebaseToken, final SoundAndAnimationData data, final long currentMomentHeartsCount ) {
		super(createParams());
		this.id = jobCounter.incrementAndGet();
		this.data = data;
		this.currentMomentHeartsCount = currentMomentHeartsCount;
		this.firebaseToken = firebaseToken;
	}

	private static Params createParams() {
		final Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("unlock_sound");
		return params;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		// Equality with the static counter: with jobs 1 and 2 built, job 1 returns. A restored job
		// keeps its old id while the counter restarts at 0, so it passes only when the counter
		// happens to equal that id.
		if ( id != jobCounter.get() ) {
			return;
		}

		// The puts are not in a try block here, so a JSONException escapes onRun to the job queue
		// and no event is posted.
		jsonBody = new JSONObject();
		jsonBody.put("token", firebaseToken);
		jsonBody.put("productId", data.getProductId() );
		jsonBody.put("heartsCount", currentMomentHeartsCount );

		unlockSoundRequest = new JsonObjectRequest(Request.Method.POST, CarmenApp.getLRRestRequestUrlForRequestTag( "shop/sound" ), jsonBody, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				Log.d(TAG, "UnlockSoundJob response -> " + response );

				long heartsCount = response.optLong("heartsCount", 0);
				long heartsSpent = response.optLong("heartsSpentCount", 0);
				String productId = response.optString("productId", "");

				// A missing or empty productId leaves stored data alone, yet SOUND_UNLOCKED is
				// still posted below; a reply with only heartsSpentCount 40 saves nothing.
				if ( !productId.isEmpty() ) {
					// successfully bought the sound
					CarmenApp.saveUserHeartsSpent( heartsSpent );
					CarmenApp.addUnlockedSoundItem( productId );
				}

				EventBus.getDefault().post( new MomentActivityEvent(LREventType.SOUND_UNLOCKED, data ) );
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// A null error posts neither an event nor analytics.
				if ( error != null ) {
					Log.d(TAG, "UnlockSoundJob error -> " + error );
					EventBus.getDefault().post( new MomentActivityEvent(LREventType.SOUND_UNLOCKED_ERROR, data) );

					// send localytics
					TalleVexLocalytics.getInstance().sendUseHeartsErrorEvent( data.getName(), error.toString() );
				}
			}
		});

		// The clear call below uses this tag and runs before the add, so it cannot touch this
		// request.
		unlockSoundRequest.setTag( "shop/sound" );
		unlockSoundRequest.setPriority( Request.Priority.HIGH );
		unlockSoundRequest.setShouldCache( false );

		/*
         * Volley configuration:
         * Timeout: 10 seconds
         * retries: 3
         * multiplier: 1.0
         */
		unlockSoundRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f) );

		if ( unlockSoundRequest != null ) {
			VolleySingleton.getInstance( getApplicationContext() ).clearRequestQueue( "shop/sound" );
			VolleySingleton.getInstance( getApplicationContext() ).addToRequestQueue( unlockSoundRequest );
		}
	}

	@Override
	protected void onCancel() {
	}

}
