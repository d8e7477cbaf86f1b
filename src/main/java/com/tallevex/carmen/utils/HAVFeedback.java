package com.tallevex.carmen.utils;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class HAVFeedback {

	private static final String TAG = HAVFeedback.class.getSimpleName();

	/**
	 * Haptics and vibration feedback 
	 * The "duration" argument sets the duration of the vibration. 
	 * Durations below 50 milliseconds are rejected. 
	 * The total duration, including repeats and interval delays, may not exceed 10 seconds.
	 * @param duration  The duration of the vibration, in milliseconds. 
	 * @return True on success
	 */
	public static boolean vibrate(final Context context, final long duration, final int repeat, final long intervalDelay) {
		// Durations under 50 ms are rejected before the system service is touched.
		if (duration < 50) {
			Log.d(TAG,"haptics(), Feedback duration cannot be less than 50ms");
			return false;
		}

		// One duration plus one interval is counted per repeat, with the interval floored at 1 ms.
		// For example, duration 100, repeat 3 and intervalDelay 0 give (100 + 1)*3 = 303. A repeat
		// of 0 or less counts one duration.
		long totalDuration = duration;
		if (repeat > 0) {
			totalDuration = (duration + Math.max(intervalDelay, 1L)) * repeat;			
		}
		if (totalDuration > 10000L) {
			Log.d(TAG,"haptics(), total feedback duration should not exceed 10000ms");
			return false;
		}				

		final Vibrator vibrator =  (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			if (vibrator.hasVibrator() == false) {
				Log.d(TAG,"haptics(), Vibrator not available on device");
				return false;
			}

			// Returning true means this thread was started, not that the vibration ran. Errors
			// inside the thread are only logged.
			final Thread vibrationThread = new Thread(new Runnable() {
				public void run() {

					List<Long> pattern = new ArrayList<Long>();
					for (int ii = 0; ii < repeat; ii++) {
						pattern.add(duration);
						pattern.add(intervalDelay);
					}

					try {
						if (pattern.isEmpty()) {
							vibrator.vibrate(duration);
						} else {
							// The first entry is the delay before the first vibration.
							long[] timings = new long[pattern.size() + 1];
							for (int ii = 0; ii < pattern.size(); ii++) {
								timings[ii + 1] = pattern.get(ii);
							}
							vibrator.vibrate(timings, -1);
						}
	                } catch (Throwable throwable) {
						Log.i(TAG, "Vibration Thread  exception " + throwable);
	                }
				}
			});
			
			vibrationThread.start();
		} else {
			Log.d(TAG,"haptics(), Vibrator == null");
			return false;
		}
		return true;
	}		
}
