/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class MomentInvitationNotificationManagerEvent extends LREvent {
	public MomentInvitationNotificationManagerEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
