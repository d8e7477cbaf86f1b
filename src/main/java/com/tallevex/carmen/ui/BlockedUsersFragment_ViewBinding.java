/*
 * Links BlockedUsersFragment to the views of its inflated layout. The constructor looks up each
 * view by id and assigns it to the fragment's fields, and unbind clears those fields again.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class BlockedUsersFragment_ViewBinding implements Unbinder {
  private BlockedUsersFragment target;

  /**
   * Utils.findRequiredViewAsType throws if an id is missing from source or names a view of another
   * type, so the layout must contain all four views.
   */
  public BlockedUsersFragment_ViewBinding(BlockedUsersFragment target, View source) {
    this.target = target;

    target.backButton = Utils.findRequiredViewAsType(source, R.id.back_btn, "field 'backButton'", ImageButton.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'topLayout'", RelativeLayout.class);
    target.blockedUsersListView = Utils.findRequiredViewAsType(source, R.id.blocked_users_list, "field 'blockedUsersListView'", ListView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
  }

  @Override
  public void unbind() {
    BlockedUsersFragment target = this.target;
    // A second unbind fails fast because target is set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.topLayout = null;
    target.blockedUsersListView = null;
    target.titleView = null;
  }
}
