/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class MomentActivityEvent extends LREvent {
	public MomentActivityEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
