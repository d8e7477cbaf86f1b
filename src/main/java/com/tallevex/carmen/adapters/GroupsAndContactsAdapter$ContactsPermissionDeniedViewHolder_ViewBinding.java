/*
 * Binds and releases the two text views of the contacts-permission-denied row. The constructor
 * finds each view by id in the source view and assigns it to the holder. unbind clears both
 * fields, and a second call throws.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class GroupsAndContactsAdapter$ContactsPermissionDeniedViewHolder_ViewBinding implements Unbinder {
  private GroupsAndContactsAdapter.ContactsPermissionDeniedViewHolder target;

  public GroupsAndContactsAdapter$ContactsPermissionDeniedViewHolder_ViewBinding(GroupsAndContactsAdapter.ContactsPermissionDeniedViewHolder target,
      View source) {
    this.target = target;

    target.hintText = Utils.findRequiredViewAsType(source, R.id.contact_permission_denied_hint, "field 'hintText'", TextView.class);
    target.syncButton = Utils.findRequiredViewAsType(source, R.id.sync_contacts, "field 'syncButton'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupsAndContactsAdapter.ContactsPermissionDeniedViewHolder target = this.target;
    // Clearing the target first means a repeat call fails at this check instead of nulling fields
    // on a holder already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.hintText = null;
    target.syncButton = null;
  }
}
