/*
 * Stand-in for the outside analytics library (libraries.marauder.analytics, obfuscated names kept
 * as the library calls them): the account the logger would upload with. Nothing is uploaded
 * here, so the values are not used.
 */
package libraries.marauder.analytics;

import android.content.Context;

public class j {

	public j(Context context, String id, String secret) {
	}
}
