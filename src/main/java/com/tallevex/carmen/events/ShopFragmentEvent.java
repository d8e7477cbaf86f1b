/*
 * Type-only subclass of LREvent; passes event type and payload through unchanged.
 */
package com.tallevex.carmen.events;

public class ShopFragmentEvent extends LREvent {
	public ShopFragmentEvent(LREventType eventType, Object data) {
		super(eventType, data);
	}
}
