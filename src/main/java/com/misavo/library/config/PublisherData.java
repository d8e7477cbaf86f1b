package com.misavo.library.config;

import java.util.HashMap;
import java.util.Map;

/**
 * What the publisher sets up: the tags added to every tracked event, its player handles, the
 * texts of the linear skin and the time a linear video file may take to start.
 */
public class PublisherData {

	public Map<String, String> trackingTags = new HashMap<String, String>();

	public String playerHandles;

	public SkinCopy skinCopy = new SkinCopy();

	/**
	 * Milliseconds a linear video file may take to start
	 */
	public int fileTimeout;

	/**
	 * The skin texts. The countdown texts take the placeholders {COUNTDOWN} (seconds left),
	 * {COUNTDOWNTIME} (m:ss left), {ADINDEX} and {ADSTOTAL}.
	 */
	public static class SkinCopy {
		public String clickThruLabel;
		public String adCountLabel;
		public String countdownLabel;
	}
}
