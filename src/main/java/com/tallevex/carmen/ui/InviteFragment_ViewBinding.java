/*
 * Links InviteFragment's fields to views in its layout, and sends taps on the start text view to
 * onInviteButtonClicked through a debouncing listener. The constructor fills every field. unbind
 * nulls each field, detaches the click listener and clears the target, so a binding can be unbound
 * only once.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class InviteFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value marks a binding that has already been
   * cleared.
   */
  private InviteFragment target;

  /**
   * Kept only so that unbind can remove the click listener from the start view.
   */
  private View startTvClickView;

  public InviteFragment_ViewBinding(final InviteFragment target, View source) {
    this.target = target;

    View view;
    target.whatsapp = Utils.findRequiredViewAsType(source, R.id.whatsapp, "field 'whatsapp'", ImageButton.class);
    target.messenger = Utils.findRequiredViewAsType(source, R.id.messenger, "field 'messenger'", ImageButton.class);
    target.sms = Utils.findRequiredViewAsType(source, R.id.sms, "field 'sms'", ImageButton.class);
    target.inviteLayout = Utils.findRequiredViewAsType(source, R.id.invite_layout, "field 'inviteLayout'", LinearLayout.class);
    target.inviteNestedLayout = Utils.findRequiredViewAsType(source, R.id.invite_nested, "field 'inviteNestedLayout'", NestedScrollView.class);
    // One lookup serves both the startTv field and the click handler; castView then checks that
    // the view is a TextView.
    view = Utils.findRequiredView(source, R.id.start_tv, "field 'startTv' and method 'onInviteButtonClicked'");
    target.startTv = Utils.castView(view, R.id.start_tv, "field 'startTv'", TextView.class);
    startTvClickView = view;
    // DebouncingOnClickListener ignores repeated taps in quick succession, so a fast double tap
    // calls onInviteButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInviteButtonClicked();
      }
    });
    target.inviteCountTv = Utils.findRequiredViewAsType(source, R.id.invite_count, "field 'inviteCountTv'", TextView.class);
    target.allSchoolsLayout = Utils.findRequiredViewAsType(source, R.id.all_schools_layout, "field 'allSchoolsLayout'", LinearLayout.class);
    target.allSchoolsRecycler = Utils.findRequiredViewAsType(source, R.id.all_schools_recycler, "field 'allSchoolsRecycler'", RecyclerView.class);
    // The divider views are bound as plain View, so only their presence is checked, not their
    // type.
    target.allSchoolsDivider = Utils.findRequiredView(source, R.id.all_schools_divider, "field 'allSchoolsDivider'");
    target.schoolsLayout = Utils.findRequiredViewAsType(source, R.id.schools_layout, "field 'schoolsLayout'", LinearLayout.class);
    target.schoolRecycler = Utils.findRequiredViewAsType(source, R.id.school_recycler, "field 'schoolRecycler'", RecyclerView.class);
    target.schoolDivider = Utils.findRequiredView(source, R.id.school_divider, "field 'schoolDivider'");
    target.groupsLayout = Utils.findRequiredViewAsType(source, R.id.groups_layout, "field 'groupsLayout'", LinearLayout.class);
    target.groupsRecycler = Utils.findRequiredViewAsType(source, R.id.groups_recycler, "field 'groupsRecycler'", RecyclerView.class);
    target.groupsDivider = Utils.findRequiredView(source, R.id.groups_divider, "field 'groupsDivider'");
    target.contactsRecycler = Utils.findRequiredViewAsType(source, R.id.contacts_recycler, "field 'contactsRecycler'", RecyclerView.class);
    target.inviteTitleTv = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'inviteTitleTv'", TextView.class);
    // Every binding is required, so a layout lacking any of these ids makes the constructor throw.
    target.backNavIv = Utils.findRequiredViewAsType(source, R.id.backnavigation_imageview_share_review, "field 'backNavIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    InviteFragment target = this.target;
    // This guards against a second unbind, which would otherwise run on an already cleared
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views, so they can be released
    // once the view hierarchy is gone.
    target.whatsapp = null;
    target.messenger = null;
    target.sms = null;
    target.inviteLayout = null;
    target.inviteNestedLayout = null;
    target.startTv = null;
    target.inviteCountTv = null;
    target.allSchoolsLayout = null;
    target.allSchoolsRecycler = null;
    target.allSchoolsDivider = null;
    target.schoolsLayout = null;
    target.schoolRecycler = null;
    target.schoolDivider = null;
    target.groupsLayout = null;
    target.groupsRecycler = null;
    target.groupsDivider = null;
    target.contactsRecycler = null;
    target.inviteTitleTv = null;
    target.backNavIv = null;

    // The listener is detached before the reference is dropped, so the view no longer calls back
    // into the fragment.
    startTvClickView.setOnClickListener(null);
    startTvClickView = null;
  }
}
