/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class StartScreenActivityEvent extends LREvent {
	public StartScreenActivityEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
