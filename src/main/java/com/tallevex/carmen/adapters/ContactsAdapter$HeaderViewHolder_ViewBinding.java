/*
 * Binds the headerTitle field of a ContactsAdapter$HeaderViewHolder to the view with id
 * contact_header_item_title and clears it in unbind. The lookup is required and typed, so a
 * missing view or one that is not a TypefacedTextView fails at construction. Calling unbind a
 * second time throws IllegalStateException.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ContactsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private ContactsAdapter$HeaderViewHolder target;

  public ContactsAdapter$HeaderViewHolder_ViewBinding(ContactsAdapter$HeaderViewHolder target, View source) {
    this.target = target;

    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.contact_header_item_title, "field 'headerTitle'", TypefacedTextView.class);
  }

  @Override
  public void unbind() {
    ContactsAdapter$HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerTitle = null;
  }
}
