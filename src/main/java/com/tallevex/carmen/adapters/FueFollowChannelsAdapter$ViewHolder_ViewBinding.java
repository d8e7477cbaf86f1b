/*
 * Binds a FueFollowChannelsAdapter$ViewHolder to a channel row view. The constructor finds each of
 * the eight views by id and stores it in the holder, and unbind() nulls the same fields so the
 * holder no longer keeps the row's views. No click listeners are attached here.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class FueFollowChannelsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FueFollowChannelsAdapter$ViewHolder target;

  public FueFollowChannelsAdapter$ViewHolder_ViewBinding(FueFollowChannelsAdapter$ViewHolder target,
      View source) {
    this.target = target;

    // Each findRequiredViewAsType throws when source lacks the id or the view is not of the given
    // class, with the quoted field name in the message.
    target.channelImageView = Utils.findRequiredViewAsType(source, R.id.channel_image_view, "field 'channelImageView'", NetworkImageView.class);
    target.channelNameView = Utils.findRequiredViewAsType(source, R.id.channel_name_view, "field 'channelNameView'", TypefacedTextView.class);
    target.channelStatusView = Utils.findRequiredViewAsType(source, R.id.channel_status_view, "field 'channelStatusView'", TypefacedTextView.class);
    target.ownerUsernameView = Utils.findRequiredViewAsType(source, R.id.channel_owner_username_view, "field 'ownerUsernameView'", TypefacedTextView.class);
    target.followerCountView = Utils.findRequiredViewAsType(source, R.id.channel_follower_count_view, "field 'followerCountView'", TypefacedTextView.class);
    target.featuredTextView = Utils.findRequiredViewAsType(source, R.id.featured_text_view, "field 'featuredTextView'", TypefacedTextView.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.follow_btn, "field 'followButton'", TypefacedButton.class);
    target.channelFollowingMaskView = Utils.findRequiredViewAsType(source, R.id.channel_following_mask_view, "field 'channelFollowingMaskView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    FueFollowChannelsAdapter$ViewHolder target = this.target;
    // A null target means unbind() has already run, so a second call throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first so this binding no longer refers to the holder; the holder's
    // fields are then nulled through the local copy.
    this.target = null;

    target.channelImageView = null;
    target.channelNameView = null;
    target.channelStatusView = null;
    target.ownerUsernameView = null;
    target.followerCountView = null;
    target.featuredTextView = null;
    target.followButton = null;
    target.channelFollowingMaskView = null;
  }
}
