/*
 * Connects a HistoryAdapter$ChannelViewHolder to the views inside its row and later disconnects
 * them. The constructor looks up each required view by id in the source view, casts it and stores
 * it in the holder. It also gives the item layout and the follow button click listeners that call
 * the holder's handlers. unbind reverses this once, nulling the holder's fields and removing both
 * listeners; a second call throws.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$ChannelViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$ChannelViewHolder target;

  /**
   * Keeps the item layout view so that unbind can still remove its click listener after the
   * holder's field has been nulled.
   */
  private View view2131297049;

  private View view2131296529;

  public HistoryAdapter$ChannelViewHolder_ViewBinding(final HistoryAdapter$ChannelViewHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source has no view with this id, and the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.item_layout, "field 'channelItemLayout' and method 'onChannelItemClick'");
    target.channelItemLayout = Utils.castView(view, R.id.item_layout, "field 'channelItemLayout'", RelativeLayout.class);
    view2131297049 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap on the row
    // calls onChannelItemClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelItemClick();
      }
    });
    target.channelPicView = Utils.findRequiredViewAsType(source, R.id.channel_pic, "field 'channelPicView'", ImageView.class);
    target.channelName = Utils.findRequiredViewAsType(source, R.id.channel_name, "field 'channelName'", TypefacedTextView.class);
    target.channelFeaturedText = Utils.findRequiredViewAsType(source, R.id.channel_featured_text, "field 'channelFeaturedText'", TypefacedTextView.class);
    target.channelAccess = Utils.findRequiredViewAsType(source, R.id.channel_access, "field 'channelAccess'", TypefacedTextView.class);
    view = Utils.findRequiredView(source, R.id.follow_button, "field 'channelFollowButton' and method 'onChannelFollowButtonClicked'");
    target.channelFollowButton = Utils.castView(view, R.id.follow_button, "field 'channelFollowButton'", TypefacedButton.class);
    view2131296529 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelFollowButtonClicked();
      }
    });
    target.channelFollowersCount = Utils.findRequiredViewAsType(source, R.id.channel_followers_count, "field 'channelFollowersCount'", TypefacedTextView.class);
    target.channelHistoryMomentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.channel_history_moments_recyclerview, "field 'channelHistoryMomentsRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    HistoryAdapter$ChannelViewHolder target = this.target;
    // The first call clears the target, so this check makes a repeated unbind fail at once instead
    // of dereferencing null later.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.channelItemLayout = null;
    target.channelPicView = null;
    target.channelName = null;
    target.channelFeaturedText = null;
    target.channelAccess = null;
    target.channelFollowButton = null;
    target.channelFollowersCount = null;
    target.channelHistoryMomentsRecyclerView = null;

    // The listeners are removed so the views no longer reach the holder through the anonymous
    // listener classes.
    view2131297049.setOnClickListener(null);
    view2131297049 = null;
    view2131296529.setOnClickListener(null);
    view2131296529 = null;
  }
}
