/*
 * Five static log levels, each passing its message to the matching android.util.Log method under
 * the one tag.
 */
package com.misavo.library.dev;

import android.util.Log;

/**
 * The library's log, written through android.util.Log under one tag.
 */
public class Debug {

	private static final String TAG = "MisaVo";

	public static void v(String message) {
		// String.valueOf turns a null message into the text "null", so every level logs a line and
		// never passes null to Log.
		Log.v(TAG, String.valueOf(message));
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void w(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
