package com.misavo.library.adapters;

/**
 * The adapter of the linear ad that is playing; the skin asks it which of its features to show.
 */
public abstract class AbstractAdapter {

	public abstract boolean supportsFeature(AdapterFeature feature);
}
