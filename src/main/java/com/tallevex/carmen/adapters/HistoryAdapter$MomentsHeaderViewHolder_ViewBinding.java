/*
 * Assigns the moments header title from the row view, looking it up by the channels_header_title
 * id, and clears it on unbind. No listeners are attached, so unbind only nulls the field and the
 * target, and it throws if run twice.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$MomentsHeaderViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$MomentsHeaderViewHolder target;

  public HistoryAdapter$MomentsHeaderViewHolder_ViewBinding(HistoryAdapter$MomentsHeaderViewHolder target, View source) {
    this.target = target;

    target.momentsHeaderTitle = Utils.findRequiredViewAsType(source, R.id.channels_header_title, "field 'momentsHeaderTitle'", TypefacedTextView.class);
  }

  @Override
  public void unbind() {
    HistoryAdapter$MomentsHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.momentsHeaderTitle = null;
  }
}
