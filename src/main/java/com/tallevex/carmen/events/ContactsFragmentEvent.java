/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ContactsFragmentEvent extends LREvent{
	public ContactsFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
