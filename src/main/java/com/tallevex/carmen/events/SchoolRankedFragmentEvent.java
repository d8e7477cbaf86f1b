/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class SchoolRankedFragmentEvent extends LREvent {

	public SchoolRankedFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
