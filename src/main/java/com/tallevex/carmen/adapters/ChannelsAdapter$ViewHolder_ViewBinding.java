/*
 * Looks up the twelve views of a channel row inside the given source view and stores each one,
 * cast to its expected type, in the matching field of the row's ViewHolder. Every lookup is
 * required, so a layout lacking any of these ids fails in the constructor, and the error names the
 * quoted field. The binding keeps its holder only until unbind. Unbind nulls the same twelve
 * fields so the holder no longer keeps the row's views, and it may be called only once.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ChannelsAdapter.ViewHolder target;

  /**
   * The field assignments below must cover every view that unbind later nulls, or a cleared holder
   * would still keep some of the row's views.
   */
  public ChannelsAdapter$ViewHolder_ViewBinding(ChannelsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.channelImageView = Utils.findRequiredViewAsType(source, R.id.bcs_channel_image, "field 'channelImageView'", ImageView.class);
    target.channelName = Utils.findRequiredViewAsType(source, R.id.bcs_channel_name, "field 'channelName'", TypefacedTextView.class);
    target.channelIsFeatured = Utils.findRequiredViewAsType(source, R.id.channel_featured_tag, "field 'channelIsFeatured'", TypefacedTextView.class);
    target.followerCount = Utils.findRequiredViewAsType(source, R.id.txt_following, "field 'followerCount'", TypefacedTextView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.user_avatar, "field 'avatar'", ImageView.class);
    target.ownerUserName = Utils.findRequiredViewAsType(source, R.id.bcs_channel_owner, "field 'ownerUserName'", TypefacedTextView.class);
    target.closedChannelImage = Utils.findRequiredViewAsType(source, R.id.img_closed_tag, "field 'closedChannelImage'", ImageView.class);
    target.heartsCount = Utils.findRequiredViewAsType(source, R.id.txt_hearts_count, "field 'heartsCount'", TypefacedTextView.class);
    target.rankLayout = Utils.findRequiredViewAsType(source, R.id.rankLayout, "field 'rankLayout'", RelativeLayout.class);
    target.rankNumberText = Utils.findRequiredViewAsType(source, R.id.txt_ranknumber, "field 'rankNumberText'", TypefacedTextView.class);
    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.item_layout, "field 'itemLayout'", RelativeLayout.class);
    target.arrowImageView = Utils.findRequiredViewAsType(source, R.id.arrow_image, "field 'arrowImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChannelsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields makes any later unbind hit the null check above and
    // throw, instead of nulling the fields a second time.
    this.target = null;

    target.channelImageView = null;
    target.channelName = null;
    target.channelIsFeatured = null;
    target.followerCount = null;
    target.avatar = null;
    target.ownerUserName = null;
    target.closedChannelImage = null;
    target.heartsCount = null;
    target.rankLayout = null;
    target.rankNumberText = null;
    target.itemLayout = null;
    target.arrowImageView = null;
  }
}
