/*
 * Looks up the five views of a contact row by id and stores them in the fields of
 * PolymorphicGroupContactsAdapter.ContactViewHolder. Utils.findRequiredViewAsType fails if a view
 * is missing or has the wrong type, naming the field in the error. unbind later nulls the same
 * five fields, so the holder keeps no views.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class PolymorphicGroupContactsAdapter$ContactViewHolder_ViewBinding implements Unbinder {
  private PolymorphicGroupContactsAdapter.ContactViewHolder target;

  public PolymorphicGroupContactsAdapter$ContactViewHolder_ViewBinding(PolymorphicGroupContactsAdapter.ContactViewHolder target,
      View source) {
    this.target = target;

    target.contactItemLayout = Utils.findRequiredViewAsType(source, R.id.relative_layout_contact_item, "field 'contactItemLayout'", RelativeLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.image_view_contact_avatar, "field 'avatar'", ImageView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.text_view_contact_name, "field 'contactName'", TextView.class);
    target.contactSubName = Utils.findRequiredViewAsType(source, R.id.text_view_contact_sub_name, "field 'contactSubName'", TextView.class);
    target.selectionCheck = Utils.findRequiredViewAsType(source, R.id.image_view_selection_check, "field 'selectionCheck'", ImageView.class);
  }

  @Override
  public void unbind() {
    PolymorphicGroupContactsAdapter.ContactViewHolder target = this.target;
    // Unbinding twice throws, since the first call nulls target before clearing the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactItemLayout = null;
    target.avatar = null;
    target.contactName = null;
    target.contactSubName = null;
    target.selectionCheck = null;
  }
}
