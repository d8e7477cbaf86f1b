package com.misavo.library.adapters;

/**
 * Skin features an ad adapter may support.
 */
public enum AdapterFeature {
	COUNTDOWN,
	CLICK_BTN
}
