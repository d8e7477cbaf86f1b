/*
 * Registers the native view type "ViewWithoutOverflow" with React, creating a fresh
 * ViewWithoutOverflowLayout for each instance a React layout declares.
 */
package com.tallevex.carmen.react;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class ViewWithoutOverflowManager extends ViewGroupManager<ViewWithoutOverflowLayout> {
	@Override
	public String getName() {
		return "ViewWithoutOverflow";
	}

	@Override
	protected ViewWithoutOverflowLayout createViewInstance(ThemedReactContext reactContext) {
		return new ViewWithoutOverflowLayout(reactContext);
	}
}
