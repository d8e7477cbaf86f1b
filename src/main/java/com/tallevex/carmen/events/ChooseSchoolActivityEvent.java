/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ChooseSchoolActivityEvent extends LREvent {

	public ChooseSchoolActivityEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
