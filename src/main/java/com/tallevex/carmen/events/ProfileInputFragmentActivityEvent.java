/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ProfileInputFragmentActivityEvent extends LREvent {

	public ProfileInputFragmentActivityEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
