/*
 * Fills the static fields from Build, the PackageManager and the telephony and connectivity
 * services each time init runs, then starts AdvertisingIdTask. The fields keep their last values
 * between calls, and readers see the defaults written here until init has run.
 */
package com.misavo.library.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.misavo.library.dev.Debug;

/**
 * The device, app and network values that Tracker2 adds to every tracked event, and the
 * advertising id that AdvertisingIdTask fetches.
 */
class DeviceInfo {

	static String version = "";
	static String os = "Android";
	static String osVersion = "";
	static String appName = "";
	static String appVersion = "";
	static String bundle = "";
	static String make = "";
	static String model = "";
	static String carrier = "";
	/**
	 * How the library is built into the app: a native Android app
	 */
	static String integration = "native";
	static int network = -1;
	static String networkName = "";
	static int networkSubtype = -1;
	static String networkSubtypeName = "";
	static String advertisingId = "";
	static boolean limitAdTracking = false;

	/**
	 * Reads the values from the device and starts fetching the advertising id.
	 */
	static void init(Context context) {
		// SDK_INT is an int stored as its decimal text, so level 28 becomes "28".
		version = String.valueOf(Build.VERSION.SDK_INT);
		osVersion = Build.VERSION.RELEASE;
		make = Build.MANUFACTURER;
		model = Build.MODEL;

		PackageManager pm = context.getPackageManager();
		bundle = context.getPackageName();
		appName = String.valueOf(context.getApplicationInfo().loadLabel(pm));
		try {
			// If the package lookup fails, appVersion keeps its earlier value, which is "" before
			// any successful call.
			appVersion = pm.getPackageInfo(bundle, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.w("No package info for " + bundle);
		}

		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = (telephony != null) ? telephony.getNetworkOperatorName() : "";

		// The network fields are reset before the lookup so that, with no active network or
		// without the permission, they read -1 and "" instead of values left from an earlier init.
		network = -1;
		networkName = "";
		networkSubtype = -1;
		networkSubtypeName = "";
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
			if (info != null) {
				network = info.getType();
				networkName = info.getTypeName();
				networkSubtype = info.getSubtype();
				networkSubtypeName = info.getSubtypeName();
			}
		} catch (SecurityException e) {
			Debug.w("No network state without ACCESS_NETWORK_STATE: " + e);
		}

		// The application context is passed so the task does not keep the caller's context alive
		// when that context is an activity.
		new AdvertisingIdTask(context.getApplicationContext()).execute();
	}
}
