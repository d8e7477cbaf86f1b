/*
 * Looks up the four row views of a ContactsAdapter$ViewHolder in the given source view, stores
 * them in its fields and nulls them in unbind. Every lookup is required and checked against the
 * field's type, so a missing id or a mismatched view class fails in the constructor, with the
 * field named in the message. The target is held only until unbind; a second unbind finds it null
 * and throws IllegalStateException.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ContactsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ContactsAdapter$ViewHolder target;

  public ContactsAdapter$ViewHolder_ViewBinding(ContactsAdapter$ViewHolder target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.contacts_item_name_tv, "field 'name'", TextView.class);
    target.subName = Utils.findRequiredViewAsType(source, R.id.contacts_item_sub_name_tv, "field 'subName'", TextView.class);
    target.selector = Utils.findRequiredViewAsType(source, R.id.contacts_item_selector_view, "field 'selector'", RelativeLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.contacts_item_avatar_iv, "field 'avatar'", ImageView.class);
  }

  @Override
  public void unbind() {
    ContactsAdapter$ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.subName = null;
    target.selector = null;
    target.avatar = null;
  }
}
