/*
 * Stand-in for the outside analytics library (libraries.marauder.analytics, obfuscated names kept
 * as the library calls them): the event logger. No network: each event is written to the log
 * (tag "marauder") as its category and values.
 */
package libraries.marauder.analytics;

import android.content.Context;
import android.util.Log;

public class l {

	private static final String TAG = "marauder";

	public l(Context context, String id, String versionName, String versionCode, String appId, j account, Object option1, Object option2) {
	}

	public void a(b event) {
		Log.i(TAG, event.category + " " + event.values);
	}
}
