/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class StartScreenFragmentEvent extends LREvent {
	public StartScreenFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
