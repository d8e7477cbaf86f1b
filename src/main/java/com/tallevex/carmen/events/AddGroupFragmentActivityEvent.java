/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class AddGroupFragmentActivityEvent extends LREvent {
	public AddGroupFragmentActivityEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}	
}
