/*
 * Fills the hint text and sync button fields of the empty-contacts holder from
 * contacts_hint_layout, and nulls them in unbind. ButterKnife.bind in the holder's constructor
 * triggers it once per holder.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ChannelsAndContactsAdapter$EmptyContactsHintViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.EmptyContactsHintViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$EmptyContactsHintViewHolder_ViewBinding(ChannelsAndContactsAdapter.EmptyContactsHintViewHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of the wrong class makes the lookup throw, and the message names the
    // quoted field.
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hintText'", TextView.class);
    target.syncButton = Utils.findRequiredViewAsType(source, R.id.sync_contact_button, "field 'syncButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.EmptyContactsHintViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hintText = null;
    target.syncButton = null;
  }
}
