/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class InviteFragmentEvent extends LREvent {

	public InviteFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
