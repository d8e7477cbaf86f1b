/*
 * Offers Log-style calls: e writes the tag and message to the Crashlytics log, the overloads that
 * take a throwable report only the throwable, and d, i and w without a throwable do nothing.
 */
package com.tallevex.carmen.utils;

import com.crashlytics.android.Crashlytics;

public class Log {
	
	public Log() {}
	
	public static void e(String TAG, String message) {
		Crashlytics.log("[" + TAG +"][" + message + "]");
	}

	public static void e(String TAG, String message, Throwable throwable) {
		Crashlytics.logException(throwable);
	}
	
	public static void d(String TAG, String message, Throwable throwable) {
		Crashlytics.logException(throwable);
	}

	public static void d(String TAG, String message) {}

	public static void i(String TAG, String message) {}

	public static void w(String TAG, String message) {}
}
