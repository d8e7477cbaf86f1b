/*
 * Binds the invite row's three share buttons, their container and a separator to an
 * InviteSchoolViewHolder, and clears them on unbind. The messenger field is read from the facebook
 * id, so that button's layout entry must carry that id.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class GroupsAndContactsAdapter$InviteSchoolViewHolder_ViewBinding implements Unbinder {
  private GroupsAndContactsAdapter.InviteSchoolViewHolder target;

  public GroupsAndContactsAdapter$InviteSchoolViewHolder_ViewBinding(GroupsAndContactsAdapter.InviteSchoolViewHolder target,
      View source) {
    this.target = target;

    target.whatsapp = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field 'whatsapp'", ImageButton.class);
    target.messenger = Utils.findRequiredViewAsType(source, R.id.facebook, "field 'messenger'", ImageButton.class);
    target.sms = Utils.findRequiredViewAsType(source, R.id.sms, "field 'sms'", ImageButton.class);
    target.inviteLayout = Utils.findRequiredViewAsType(source, R.id.invite_layout, "field 'inviteLayout'", LinearLayout.class);
    // The separator is fetched as a plain View, so unlike the four typed lookups above no class
    // check is made on it.
    target.inviteSeparator = Utils.findRequiredView(source, R.id.invite_view_separator, "field 'inviteSeparator'");
  }

  @Override
  public void unbind() {
    GroupsAndContactsAdapter.InviteSchoolViewHolder target = this.target;
    // A null target means unbind already ran, so the second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.whatsapp = null;
    target.messenger = null;
    target.sms = null;
    target.inviteLayout = null;
    target.inviteSeparator = null;
  }
}
