/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ChooseSchoolFragmentEvent extends LREvent {
	public ChooseSchoolFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
