/*
 * Wires the group row holder's fields to views in its layout and clears them again. The
 * constructor finds each view by id in the source view and casts it to the field's type, failing
 * if a required view is missing. unbind nulls every field and may run only once per binding.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class GroupsDialogAdapter$GroupsVH_ViewBinding implements Unbinder {
  private GroupsDialogAdapter.GroupsVH target;

  @UiThread
  public GroupsDialogAdapter$GroupsVH_ViewBinding(GroupsDialogAdapter.GroupsVH target,
      View source) {
    this.target = target;

    target.selectedIv = Utils.findRequiredViewAsType(source, R.id.tick_image_view, "field 'selectedIv'", ImageView.class);
    target.groupIv = Utils.findRequiredViewAsType(source, R.id.group_icon, "field 'groupIv'", ImageView.class);
    target.groupNameTv = Utils.findRequiredViewAsType(source, R.id.group_title, "field 'groupNameTv'", TextView.class);
    target.memberCountTv = Utils.findRequiredViewAsType(source, R.id.member_count_text_view, "field 'memberCountTv'", TextView.class);
    // The separator is only required to exist, with no cast beyond View.
    target.separatorView = Utils.findRequiredView(source, R.id.separator_view, "field 'separatorView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupsDialogAdapter.GroupsVH target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectedIv = null;
    target.groupIv = null;
    target.groupNameTv = null;
    target.memberCountTv = null;
    target.separatorView = null;
  }
}
