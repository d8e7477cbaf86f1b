/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class TalleVexAddUserTabFragmentEvent extends LREvent {
	public TalleVexAddUserTabFragmentEvent (LREventType eventType, Object data) {
		super(eventType, data);
	}
}
