/*
 * Links the four fields of ReceivedFriendRequestsFragment to views found by ID in a given root
 * view, failing through Utils.findRequiredViewAsType if a view is missing or has the wrong type.
 * unbind sets those fields back to null and throws if it is called a second time.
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

public class ReceivedFriendRequestsFragment_ViewBinding implements Unbinder {
  private ReceivedFriendRequestsFragment target;

  public ReceivedFriendRequestsFragment_ViewBinding(ReceivedFriendRequestsFragment target,
      View source) {
    this.target = target;

    target.userListView = Utils.findRequiredViewAsType(source, R.id.userlistView, "field 'userListView'", ListView.class);
    target.receivedFriendRequestsBackBtn = Utils.findRequiredViewAsType(source, R.id.btnReceivedFriendRequestsBack, "field 'receivedFriendRequestsBackBtn'", ImageButton.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.txtReceivedFriendRequestsTitle, "field 'titleTextView'", TextView.class);
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.topLayout, "field 'topLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ReceivedFriendRequestsFragment target = this.target;
    // target is cleared on the first unbind, so a second call fails here instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userListView = null;
    target.receivedFriendRequestsBackBtn = null;
    target.titleTextView = null;
    target.topLayout = null;
  }
}
