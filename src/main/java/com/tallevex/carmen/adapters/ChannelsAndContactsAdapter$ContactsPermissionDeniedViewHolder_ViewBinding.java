/*
 * Fills the hint text and sync button fields of the permission-denied holder from its inflated
 * row, and nulls both in unbind. It runs when the holder's constructor calls ButterKnife.bind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ChannelsAndContactsAdapter$ContactsPermissionDeniedViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.ContactsPermissionDeniedViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$ContactsPermissionDeniedViewHolder_ViewBinding(ChannelsAndContactsAdapter.ContactsPermissionDeniedViewHolder target,
      View source) {
    this.target = target;

    // These are the same two ids the empty-contacts binding reads, because both holders inflate
    // contacts_hint_layout; both views are typed as plain TextView.
    target.hintText = Utils.findRequiredViewAsType(source, R.id.hint, "field 'hintText'", TextView.class);
    target.syncButton = Utils.findRequiredViewAsType(source, R.id.sync_contact_button, "field 'syncButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.ContactsPermissionDeniedViewHolder target = this.target;
    // A second unbind call throws here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hintText = null;
    target.syncButton = null;
  }
}
