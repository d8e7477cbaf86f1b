/*
 * Looks up the channels header title by id in the row view and assigns it to the holder. No
 * listeners are attached, so unbind only nulls the field and the target, and it throws on a
 * repeated call.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$ChannelsHeaderViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$ChannelsHeaderViewHolder target;

  public HistoryAdapter$ChannelsHeaderViewHolder_ViewBinding(HistoryAdapter$ChannelsHeaderViewHolder target, View source) {
    this.target = target;

    target.channelsHeaderTitle = Utils.findRequiredViewAsType(source, R.id.channels_header_title, "field 'channelsHeaderTitle'", TypefacedTextView.class);
  }

  @Override
  public void unbind() {
    HistoryAdapter$ChannelsHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.channelsHeaderTitle = null;
  }
}
