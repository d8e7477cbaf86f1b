/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class RegistrationEvent extends LREvent{
	public RegistrationEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
