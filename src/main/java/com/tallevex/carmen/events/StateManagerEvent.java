/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class StateManagerEvent extends LREvent {
	public StateManagerEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
