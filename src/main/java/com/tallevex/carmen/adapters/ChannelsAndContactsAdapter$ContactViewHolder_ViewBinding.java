/*
 * Connects a ContactViewHolder to the six views of a contact row, including the avatar and its
 * mask. It fills the holder's fields when the holder is built and nulls them all in unbind. It
 * runs once for each contact holder, through ButterKnife.bind in the holder's constructor.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ChannelsAndContactsAdapter$ContactViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.ContactViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$ContactViewHolder_ViewBinding(ChannelsAndContactsAdapter.ContactViewHolder target,
      View source) {
    this.target = target;

    // Every id must exist in contact_list_item with a view of the stated class, otherwise the
    // lookup throws with the quoted field name in its message.
    target.contactItemLayout = Utils.findRequiredViewAsType(source, R.id.contact_item_layout, "field 'contactItemLayout'", RelativeLayout.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'name'", TextView.class);
    target.subName = Utils.findRequiredViewAsType(source, R.id.contact_sub_name, "field 'subName'", TextView.class);
    target.contactSelector = Utils.findRequiredViewAsType(source, R.id.contact_selector, "field 'contactSelector'", RelativeLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.contact_avatar, "field 'avatar'", ImageView.class);
    target.avatar_mask = Utils.findRequiredViewAsType(source, R.id.contact_avatar_mask, "field 'avatar_mask'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.ContactViewHolder target = this.target;
    // The field is cleared before the views are, so a repeated unbind is rejected with this
    // exception instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactItemLayout = null;
    target.name = null;
    target.subName = null;
    target.contactSelector = null;
    target.avatar = null;
    target.avatar_mask = null;
  }
}
