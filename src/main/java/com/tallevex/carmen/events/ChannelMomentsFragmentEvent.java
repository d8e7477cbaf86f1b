/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ChannelMomentsFragmentEvent extends LREvent{
	public ChannelMomentsFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
