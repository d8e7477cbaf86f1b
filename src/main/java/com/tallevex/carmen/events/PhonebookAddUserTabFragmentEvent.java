/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class PhonebookAddUserTabFragmentEvent extends LREvent {
	public PhonebookAddUserTabFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
