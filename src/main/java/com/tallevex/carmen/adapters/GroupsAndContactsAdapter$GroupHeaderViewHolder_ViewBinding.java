/*
 * Looks up the title text view for a section header holder by the group_name id and releases it on
 * unbind. The constructor needs a view containing that id, and calling unbind twice throws.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class GroupsAndContactsAdapter$GroupHeaderViewHolder_ViewBinding implements Unbinder {
  private GroupsAndContactsAdapter.GroupHeaderViewHolder target;

  public GroupsAndContactsAdapter$GroupHeaderViewHolder_ViewBinding(GroupsAndContactsAdapter.GroupHeaderViewHolder target,
      View source) {
    this.target = target;

    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'headerTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    GroupsAndContactsAdapter.GroupHeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerTitle = null;
  }
}
