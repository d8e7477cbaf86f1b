/*
 * Binds the views of a BlockedUsersAdapter.ViewHolder by id and wires the unblock text view to its
 * click handler; unbind reverses this. The constructor looks up each required view in source,
 * throwing if an id is missing or has the wrong type, assigns them to the holder's fields, and
 * keeps the unblock view so its listener can be removed later.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class BlockedUsersAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BlockedUsersAdapter.ViewHolder target;

  private View unBlockUserView;

  public BlockedUsersAdapter$ViewHolder_ViewBinding(final BlockedUsersAdapter.ViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.blockedUserAvatar = Utils.findRequiredViewAsType(source, R.id.blocked_user_avatar, "field 'blockedUserAvatar'", NetworkImageView.class);
    target.blockedUserUserName = Utils.findRequiredViewAsType(source, R.id.blocked_user_user_name, "field 'blockedUserUserName'", TypefacedTextView.class);
    target.lrUserScreenName = Utils.findRequiredViewAsType(source, R.id.lr_user_screen_name, "field 'lrUserScreenName'", TypefacedTextView.class);
    view = Utils.findRequiredView(source, R.id.unblock_user_text_view, "field 'unBlockUserTextView' and method 'OnUnBlockUserButtonClick'");
    target.unBlockUserTextView = Utils.castView(view, R.id.unblock_user_text_view, "field 'unBlockUserTextView'", TypefacedTextView.class);
    unBlockUserView = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before calling
    // OnUnBlockUserButtonClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnUnBlockUserButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    BlockedUsersAdapter.ViewHolder target = this.target;
    // A second unbind throws, since target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.blockedUserAvatar = null;
    target.blockedUserUserName = null;
    target.lrUserScreenName = null;
    target.unBlockUserTextView = null;

    // Removing the listener drops its reference to the holder.
    unBlockUserView.setOnClickListener(null);
    unBlockUserView = null;
  }
}
