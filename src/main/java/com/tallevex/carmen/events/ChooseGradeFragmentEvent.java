/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ChooseGradeFragmentEvent extends LREvent {

	public ChooseGradeFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
