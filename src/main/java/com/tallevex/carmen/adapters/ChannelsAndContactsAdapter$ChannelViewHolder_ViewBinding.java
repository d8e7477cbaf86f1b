/*
 * Connects a ChannelViewHolder to the views in its row. The constructor looks up five child views
 * by resource id and stores them in the holder's fields. unbind later sets those fields back to
 * null so the holder no longer refers to them. The holder's constructor reaches this class through
 * ButterKnife.bind, so it runs once for each channel holder created.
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

public class ChannelsAndContactsAdapter$ChannelViewHolder_ViewBinding implements Unbinder {
  private ChannelsAndContactsAdapter.ChannelViewHolder target;

  @UiThread
  public ChannelsAndContactsAdapter$ChannelViewHolder_ViewBinding(ChannelsAndContactsAdapter.ChannelViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the quoted field if the id is missing from the row or
    // its view is not of the given class, so contacts_channel_item must carry all five ids.
    target.channelItemLayout = Utils.findRequiredViewAsType(source, R.id.channel_item_layout, "field 'channelItemLayout'", RelativeLayout.class);
    target.channelName = Utils.findRequiredViewAsType(source, R.id.lrChannelName, "field 'channelName'", TextView.class);
    target.channelOwnerName = Utils.findRequiredViewAsType(source, R.id.lrChannelOwnerName, "field 'channelOwnerName'", TextView.class);
    target.channelSelector = Utils.findRequiredViewAsType(source, R.id.channel_selector, "field 'channelSelector'", RelativeLayout.class);
    target.channelPic = Utils.findRequiredViewAsType(source, R.id.lrChannelPic, "field 'channelPic'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChannelsAndContactsAdapter.ChannelViewHolder target = this.target;
    // Reading target into a local and then clearing the field means a second unbind call finds
    // null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.channelItemLayout = null;
    target.channelName = null;
    target.channelOwnerName = null;
    target.channelSelector = null;
    target.channelPic = null;
  }
}
