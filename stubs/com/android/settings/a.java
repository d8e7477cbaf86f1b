/*
 * Stand-in for the outside advertising-id client (com.android.settings.a, obfuscated names kept as
 * the library calls them). No Play Services here: the id is a random UUID made once and kept in
 * this stand-in's own preferences, and ad tracking is not limited.
 */
package com.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a {

	public static c a(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("advertising_id", 0);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new c(id, false);
	}
}
