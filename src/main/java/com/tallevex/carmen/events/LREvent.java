/*
 * Pairs an LREventType with an untyped payload, both fixed at construction.
 */
package com.tallevex.carmen.events;

public class LREvent {
	public final LREventType eventType;
	public final Object data;

	public LREvent(LREventType eventType, Object data) {
		this.eventType = eventType;
		this.data = data;
	}
}
