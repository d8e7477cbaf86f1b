/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class FollowChannelsUsersSuggestionEvent extends LREvent {
	public FollowChannelsUsersSuggestionEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
