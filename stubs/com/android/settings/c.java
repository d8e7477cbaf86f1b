/*
 * Stand-in for the outside advertising-id client (com.android.settings.c, obfuscated names kept as
 * the library calls them): the advertising id and whether ad tracking is limited.
 */
package com.android.settings;

public class c {

	private final String id;
	private final Boolean limitAdTracking;

	c(String id, Boolean limitAdTracking) {
		this.id = id;
		this.limitAdTracking = limitAdTracking;
	}

	public String a() {
		return id;
	}

	public Boolean b() {
		return limitAdTracking;
	}
}
