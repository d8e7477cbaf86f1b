/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class CarmenAppEvent extends LREvent{
	public CarmenAppEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
