/*
 * Reply of a contact sync with an id and contacts. The no-arg constructor sets neither, so both
 * stay null until filled.
 */
package com.tallevex.carmen.rest;

import java.util.Collection;

@SuppressWarnings("unused")
public class SyncContactsResponseEntity {

	private Collection<ContactEntity> contacts;
	private String id;

	public SyncContactsResponseEntity() {
	}

	/**
	 * May return null.
	 */
	public Collection<ContactEntity> getContacts() {
		return contacts;
	}

	@Override
	public String toString() {
		return "SyncContactsResponseEntity{" +
				"contacts=" + contacts +
				", id='" + id + '\'' +
				'}';
	}
}
