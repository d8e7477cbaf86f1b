/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ProfileFragmentEvent extends LREvent {

	public ProfileFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
