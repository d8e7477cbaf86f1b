/*
 * Holds the attribute names that Tracker2 uses when copying DeviceInfo fields into each tracked
 * event, plus error_code and error_msg, which trackError adds. The fields are public, static and
 * not final, so reassigning one changes the key in every event built afterwards.
 */
package com.misavo.library.tracking;

public class TrackingKeys {
	public static String keyVersion  = "version";
	public static String keyOs = "os";
	public static String keyOsVersion = "os_version";
	public static String keyMake = "make";
	public static String keyModel = "model";
	public static String keyBundle = "bundle";
	public static String keyAppName = "app_name";
	public static String keyAppVersion = "app_version";
	public static String keyIntegration = "integration";
	public static String keyCarrier = "carrier";
	public static String keyErrorCode = "error_code";
	public static String keyErrorMsg = "error_msg";
	public static String keyNetwork = "network";
	public static String keyNetworkName = "network_name";
	public static String keyNetworkSubtype = "network_subtype";
	public static String keyNetworkSubtypeName = "network_subtype_name";
	/**
	 * Key for DeviceInfo.advertisingId, the value AdvertisingIdTask fills.
	 */
	public static String keyAdvId = "adv_id";
}
