/*
 * Connects ChannelsAndContactsFragment to its inflated layout. The constructor assigns the six
 * view fields by id and attaches a click listener to addUserBtn that calls onAddUserButtonClicked,
 * keeping that view so the listener can be detached later. unbind reverses both steps and can
 * succeed only once per binding.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelsAndContactsFragment_ViewBinding implements Unbinder {
  private ChannelsAndContactsFragment target;

  /**
   * Holds the addUserBtn view so unbind can remove its listener, since the fragment has no field
   * for that button.
   */
  private View view7f09005a;

  public ChannelsAndContactsFragment_ViewBinding(final ChannelsAndContactsFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source or names a view of another type, so the
    // layout must contain every bound view, addUserBtn included.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.contactsLoadingProgressLayout = Utils.findRequiredViewAsType(source, R.id.contact_loading_progress_layout, "field 'contactsLoadingProgressLayout'", RelativeLayout.class);
    target.connectFbBtn = Utils.findRequiredViewAsType(source, R.id.connect_fb_btn, "field 'connectFbBtn'", TypefacedButton.class);
    target.connectFbLayout = Utils.findRequiredViewAsType(source, R.id.connect_fb_layout, "field 'connectFbLayout'", RelativeLayout.class);
    target.contactsTitle = Utils.findRequiredViewAsType(source, R.id.contacts_title, "field 'contactsTitle'", TypefacedTextView.class);
    view = Utils.findRequiredView(source, R.id.addUserBtn, "method 'onAddUserButtonClicked'");
    view7f09005a = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself after an
    // accepted click, so rapid double taps call onAddUserButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAddUserButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ChannelsAndContactsFragment target = this.target;
    // Calling unbind twice throws because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mSwipeRefreshLayout = null;
    target.contactsLoadingProgressLayout = null;
    target.connectFbBtn = null;
    target.connectFbLayout = null;
    target.contactsTitle = null;

    // Removing the listener drops the button's reference to the fragment held through target.
    view7f09005a.setOnClickListener(null);
    view7f09005a = null;
  }
}
