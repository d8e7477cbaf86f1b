/*
 * Gives a HeaderViewHolder its one title view from contact_list_section_layout, and clears it
 * again in unbind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelsAndContactsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.HeaderViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$HeaderViewHolder_ViewBinding(ChannelsAndContactsAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    // The channels header and the contacts header share this layout and therefore this binding;
    // only the text set at bind time differs.
    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.headerTitle, "field 'headerTitle'", TypefacedTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerTitle = null;
  }
}
