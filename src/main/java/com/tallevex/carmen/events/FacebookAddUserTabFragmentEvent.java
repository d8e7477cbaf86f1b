/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class FacebookAddUserTabFragmentEvent extends LREvent {
	public FacebookAddUserTabFragmentEvent (LREventType eventType, Object data) {
		super(eventType, data);
	}
}
