/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ReceivedFriendRequestsFragmentEvent extends LREvent{

	public ReceivedFriendRequestsFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}

}
