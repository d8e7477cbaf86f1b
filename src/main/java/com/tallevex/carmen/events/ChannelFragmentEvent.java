/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ChannelFragmentEvent extends LREvent {
	public ChannelFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
