/*
 * Binds views for ChannelsFragment. The constructor looks up three required views by id and stores
 * them in the fragment's fields, and unbind sets those fields back to null.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelsFragment_ViewBinding implements Unbinder {
  private ChannelsFragment target;

  public ChannelsFragment_ViewBinding(ChannelsFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the id is absent or the view has another type.
    target.mChannelsListView = Utils.findRequiredViewAsType(source, R.id.channels_list, "field 'mChannelsListView'", StickyListHeadersListView.class);
    target.ownSchoolLayout = Utils.findRequiredViewAsType(source, R.id.own_school_layout, "field 'ownSchoolLayout'", RelativeLayout.class);
    target.noSchoolLayout = Utils.findRequiredViewAsType(source, R.id.choose_school_layout, "field 'noSchoolLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ChannelsFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChannelsListView = null;
    target.ownSchoolLayout = null;
    target.noSchoolLayout = null;
  }
}
