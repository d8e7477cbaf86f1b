/*
 * Links GroupsAndContactsFragment's annotated fields to views found in the inflated layout, and
 * sends fab clicks to onAddUserButtonClicked through a debouncing listener. The constructor fills
 * the fields and unbind clears them; unbind may run only once per binding.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupsAndContactsFragment_ViewBinding implements Unbinder {
  private GroupsAndContactsFragment target;

  private View addUserButtonView;

  public GroupsAndContactsFragment_ViewBinding(final GroupsAndContactsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if an id is missing or its view has another type, so the
    // layout must contain all four views and the fab.
    target.stickyHeaderListView = Utils.findRequiredViewAsType(source, R.id.listSticky, "field 'stickyHeaderListView'", StickyListHeadersListView.class);
    target.syncingContactsOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay_contacts, "field 'syncingContactsOverlay'", RelativeLayout.class);
    target.profileViewReact = Utils.findRequiredViewAsType(source, R.id.profile_view_react, "field 'profileViewReact'", FrameLayout.class);
    target.closeIv = Utils.findRequiredViewAsType(source, R.id.close_iv, "field 'closeIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.fab, "method 'onAddUserButtonClicked'");
    // The fab view is kept so that unbind can detach its click listener.
    addUserButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddUserButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    GroupsAndContactsFragment target = this.target;
    // target is null after the first unbind, so a second call fails at once instead of nulling the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stickyHeaderListView = null;
    target.syncingContactsOverlay = null;
    target.profileViewReact = null;
    target.closeIv = null;

    addUserButtonView.setOnClickListener(null);
    addUserButtonView = null;
  }
}
