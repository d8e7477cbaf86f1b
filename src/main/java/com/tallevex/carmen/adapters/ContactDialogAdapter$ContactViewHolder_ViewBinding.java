/*
 * Fills the four view fields of a ContactDialogAdapter.ContactViewHolder from an item view and
 * clears them again in unbind. Each lookup is required and typed, so a missing id or a view of the
 * wrong class fails in the constructor, with the field named in the message. unbind may run only
 * once; a second call throws IllegalStateException because the stored target is already null.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ContactDialogAdapter$ContactViewHolder_ViewBinding implements Unbinder {
  private ContactDialogAdapter.ContactViewHolder target;

  public ContactDialogAdapter$ContactViewHolder_ViewBinding(ContactDialogAdapter.ContactViewHolder target,
      View source) {
    this.target = target;

    target.selectedIv = Utils.findRequiredViewAsType(source, R.id.selection_iv, "field 'selectedIv'", ImageView.class);
    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.avatar_iv, "field 'avatarIv'", ImageView.class);
    target.usernameTv = Utils.findRequiredViewAsType(source, R.id.username_tv, "field 'usernameTv'", TextView.class);
    target.separatorView = Utils.findRequiredView(source, R.id.separator_view, "field 'separatorView'");
  }

  @Override
  public void unbind() {
    ContactDialogAdapter.ContactViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectedIv = null;
    target.avatarIv = null;
    target.usernameTv = null;
    target.separatorView = null;
  }
}
