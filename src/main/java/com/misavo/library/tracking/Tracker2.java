package com.misavo.library.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.misavo.library.config.ErrorEvent;
import com.misavo.library.config.PublisherData;

import java.util.Map;

import libraries.marauder.analytics.a;
import libraries.marauder.analytics.b;
import libraries.marauder.analytics.e;
import libraries.marauder.analytics.j;
import libraries.marauder.analytics.l;

/**
 * MisaVo Tracker provides an interface to the analytics logger and
 * is responsible for initializing it.
 * 
 */
public class Tracker2 {

	/**
	 * Read by createTrackedEvent. When null, events carry only the device fields and no publisher
	 * tracking tags.
	 */
	private static PublisherData publisherData;

	public static void setPublisherData(PublisherData publisherData) {
		Tracker2.publisherData = publisherData;
	}

	/**
	 * Initialize the device info and the analytics logger
	 * 
     * @param	context	a context (which is usually current activity)
	 */
	public static synchronized void init(Context context) {
		// DeviceInfo is initialized on every call, even when the logger already exists and the
		// method returns at the next check.
		DeviceInfo.init(context);

		// The logger is created only once; later calls return here, so the first context and
		// versions stay in use.
		if (a.a() != null) {
			return;
		}	

		String appVersionName = "";
		String appVersionCode = "";
		// If the package cannot be found, the version name and code stay empty strings.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionName = pi.versionName;
			appVersionCode = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {}


		// Passes the application context, which outlives the context given to init.
		a.a(new l(context.getApplicationContext(), "1234", appVersionName, appVersionCode, "YOUR_APP_ID", new j(context, "YOUR_APP_ID","YOUR_APP_SECRET"), null, null));
	}

	
	/**
	 * Create an event to be tracked 
	 * 
	 * @param 	category	The category of the event
	 * @param 	dictionary	The event values
	 * @return the event object
	 */
	public static b createEvent(String category, e dictionary) {
		// Every tracked event passes through here, so tracking before init throws instead of
		// failing later on a null logger.
		if (a.a() == null) {
			throw new RuntimeException("Init the logger before use!");
		}
		return new b(category, dictionary);
	}

	/**
	 * Track a visit with MisaVo
	 * 
	 * @param 	dictionary	The event values
	 */
	public static void trackVisit(e dictionary) {
		b event = createTrackedEvent("misavo_visit", dictionary);
		// a.a() cannot be null here, because createTrackedEvent would already have thrown.
		a.a().a(event);
	}

	/**
	 * Track an internal SDK error with MisaVo
	 * 
	 * @param 	dictionary	The event values
	 * @param 	errorEvent	The error to be tracked
	 */
	public static void trackError(e dictionary, ErrorEvent errorEvent) {
		b event = createTrackedEvent("misavo_sdk_internal", dictionary);
		// The error code and message are added after the device fields set by createTrackedEvent.
		event.a(TrackingKeys.keyErrorCode, errorEvent.getCode());
		event.a(TrackingKeys.keyErrorMsg, errorEvent.getMessage());
		a.a().a(event);
	}

	/**
	 * Create a MisaVo tracked event carrying the device info and the
	 * publisher's tracking tags
	 * 
	 * @param 	category	The category of the event
	 * @param 	dictionary	The event values
	 */
	public static  b createTrackedEvent(String category, e dictionary) {
		b event = createEvent(category, dictionary);
		event.a(TrackingKeys.keyVersion, DeviceInfo.version);
		event.a(TrackingKeys.keyOs, DeviceInfo.os);
		event.a(TrackingKeys.keyOsVersion, DeviceInfo.osVersion);
		event.a(TrackingKeys.keyAppName, DeviceInfo.appName);
		event.a(TrackingKeys.keyAppVersion, DeviceInfo.appVersion);
		event.a(TrackingKeys.keyBundle, DeviceInfo.bundle);
		event.a(TrackingKeys.keyMake, DeviceInfo.make);
		event.a(TrackingKeys.keyModel, DeviceInfo.model);
		event.a(TrackingKeys.keyCarrier, DeviceInfo.carrier);
		event.a(TrackingKeys.keyIntegration, DeviceInfo.integration);
		event.a(TrackingKeys.keyNetwork, DeviceInfo.network);
		event.a(TrackingKeys.keyNetworkName, DeviceInfo.networkName);
		event.a(TrackingKeys.keyNetworkSubtype, DeviceInfo.networkSubtype);
		event.a(TrackingKeys.keyNetworkSubtypeName, DeviceInfo.networkSubtypeName);
		event.a(TrackingKeys.keyAdvId, DeviceInfo.advertisingId);

		// Tag keys and values are cast to String, so a non-String entry throws ClassCastException
		// and the event is never returned.
		if (publisherData != null) {
			for (Object item : publisherData.trackingTags.entrySet()) {
				Map.Entry tag = (Map.Entry) item;
				event.a((String) tag.getKey(), (String) tag.getValue());
			}
		}
		return event;
	}

}
