/*
 * Binds the header holder's title field to the view with id txt inside the given view, cast to
 * TypefacedTextView, and clears that field again on unbind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ChannelsAdapter.HeaderViewHolder target;

  public ChannelsAdapter$HeaderViewHolder_ViewBinding(ChannelsAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.txt, "field 'headerTitle'", TypefacedTextView.class);
  }

  @Override
  public void unbind() {
    ChannelsAdapter.HeaderViewHolder target = this.target;
    // A second unbind finds the target already cleared and throws, so each binding can be released
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerTitle = null;
  }
}
