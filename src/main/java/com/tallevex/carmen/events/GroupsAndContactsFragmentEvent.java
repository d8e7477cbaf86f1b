/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class GroupsAndContactsFragmentEvent extends LREvent{
	public GroupsAndContactsFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
