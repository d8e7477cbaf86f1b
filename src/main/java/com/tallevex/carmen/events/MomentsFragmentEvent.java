/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class MomentsFragmentEvent extends LREvent{
	public MomentsFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
