/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class BlockedUsersFragmentEvent extends LREvent {

	public BlockedUsersFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
