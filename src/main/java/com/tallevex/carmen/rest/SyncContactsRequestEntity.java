/*
 * Forms the body of a contact sync: the user id, the contacts to send and a flag to force the
 * sync. All three are final and set once.
 */
package com.tallevex.carmen.rest;

import java.util.Collection;

@SuppressWarnings("unused")
public class SyncContactsRequestEntity {

	public final Collection<String> contacts;
	public final String id;

	private final boolean forceContactSync;

	/**
	 * The userId argument is stored in the field named id.
	 */
	public SyncContactsRequestEntity(final String userId, final Collection<String> contacts, final boolean forceContactSync) {
		this.id = userId;
		this.contacts = contacts;
		this.forceContactSync = forceContactSync;
	}

	@Override
	public String toString() {
		return "SyncContactsRequestEntity{" +
				"contacts=" + contacts +
				", id='" + id + '\'' +
				", forceContactSync= " + forceContactSync +
				'}';
	}
}
