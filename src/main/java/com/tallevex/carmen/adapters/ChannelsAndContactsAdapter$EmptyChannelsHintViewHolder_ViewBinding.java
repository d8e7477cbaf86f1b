/*
 * Fills the single hint field of the empty-channels holder from hint_layout when the holder is
 * built, and clears it in unbind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelsAndContactsAdapter$EmptyChannelsHintViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.EmptyChannelsHintViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$EmptyChannelsHintViewHolder_ViewBinding(ChannelsAndContactsAdapter.EmptyChannelsHintViewHolder target,
      View source) {
    this.target = target;

    // The view under R.id.hint must be a TypefacedTextView here, a stricter type than the contacts
    // hints ask for from the same id in a different layout.
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hintText'", TypefacedTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.EmptyChannelsHintViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hintText = null;
  }
}
