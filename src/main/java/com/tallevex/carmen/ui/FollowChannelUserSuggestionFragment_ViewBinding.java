/*
 * Connects FollowChannelUserSuggestionFragment's followMultiChannelItemsLayout field to its view
 * and clears it again in unbind.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class FollowChannelUserSuggestionFragment_ViewBinding implements Unbinder {
  private FollowChannelUserSuggestionFragment target;

  public FollowChannelUserSuggestionFragment_ViewBinding(
      FollowChannelUserSuggestionFragment target, View source) {
    this.target = target;

    target.followMultiChannelItemsLayout = Utils.findRequiredViewAsType(source, R.id.followMultiChannelItems, "field 'followMultiChannelItemsLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FollowChannelUserSuggestionFragment target = this.target;
    // A second unbind throws IllegalStateException rather than clearing the field twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.followMultiChannelItemsLayout = null;
  }
}
