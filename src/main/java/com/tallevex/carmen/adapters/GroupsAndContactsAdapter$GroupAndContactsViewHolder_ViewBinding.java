/*
 * Fills the ten view fields of the contact and group row holder from an inflated friend row, and
 * nulls them again on unbind. Every lookup is a required one, so the constructor must run against
 * a row containing each listed id. unbind may run only once per binding.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class GroupsAndContactsAdapter$GroupAndContactsViewHolder_ViewBinding implements Unbinder {
  private GroupsAndContactsAdapter.GroupAndContactsViewHolder target;

  public GroupsAndContactsAdapter$GroupAndContactsViewHolder_ViewBinding(GroupsAndContactsAdapter.GroupAndContactsViewHolder target,
      View source) {
    this.target = target;

    // The string argument names the holder field in the exception raised when the id is missing
    // from the row.
    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.group_list_items_layout, "field 'itemLayout'", RelativeLayout.class);
    target.avatarLayout = Utils.findRequiredViewAsType(source, R.id.group_list_friend_avatar_layout, "field 'avatarLayout'", RelativeLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.group_list_friend_avatar, "field 'avatar'", ImageView.class);
    target.displayName = Utils.findRequiredViewAsType(source, R.id.group_list_friend_name, "field 'displayName'", TextView.class);
    target.displaySubName = Utils.findRequiredViewAsType(source, R.id.group_list_friend_sub_name, "field 'displaySubName'", TextView.class);
    target.groupSize = Utils.findRequiredViewAsType(source, R.id.group_list_friend_group_size, "field 'groupSize'", TextView.class);
    target.onlineText = Utils.findRequiredViewAsType(source, R.id.go_live_online_text, "field 'onlineText'", TextView.class);
    // The online indicator is typed as a TextView, so the layout's go_live_online_icon element
    // must be a TextView or subclass, or the typed lookup throws.
    target.onlineIndicator = Utils.findRequiredViewAsType(source, R.id.go_live_online_icon, "field 'onlineIndicator'", TextView.class);
    target.goLiveImage = Utils.findRequiredViewAsType(source, R.id.go_live_image, "field 'goLiveImage'", ImageView.class);
    target.goLiveLayout = Utils.findRequiredViewAsType(source, R.id.go_live_layout, "field 'goLiveLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    GroupsAndContactsAdapter.GroupAndContactsViewHolder target = this.target;
    // A null target marks a binding already released, so repeated unbind calls throw here rather
    // than touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.avatarLayout = null;
    target.avatar = null;
    target.displayName = null;
    target.displaySubName = null;
    target.groupSize = null;
    target.onlineText = null;
    target.onlineIndicator = null;
    target.goLiveImage = null;
    target.goLiveLayout = null;
  }
}
