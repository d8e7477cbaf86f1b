/*
 * Fills each view field of PhonebookAddUserTabFragment from the inflated layout by id, and nulls
 * all of them on unbind. Each lookup fails with an error naming the quoted field when the id is
 * absent or the view has a different type. unbind works once: a second call finds target null and
 * throws IllegalStateException.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class PhonebookAddUserTabFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, which is how a repeated unbind is detected.
   */
  private PhonebookAddUserTabFragment target;

  public PhonebookAddUserTabFragment_ViewBinding(PhonebookAddUserTabFragment target,
      View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.loadingLayout, "field 'loadingLayout'", RelativeLayout.class);
    target.requestContactsPermissionsLayout = Utils.findRequiredViewAsType(source, R.id.requestContactsPermissions, "field 'requestContactsPermissionsLayout'", ConstraintLayout.class);
    target.requestContactsPermissionTv = Utils.findRequiredViewAsType(source, R.id.requestContactsPermission, "field 'requestContactsPermissionTv'", TextView.class);
    target.acceptTermsCB = Utils.findRequiredViewAsType(source, R.id.acceptTermsCB, "field 'acceptTermsCB'", CheckBox.class);
    target.requestContactsPermissionNotNowTv = Utils.findRequiredViewAsType(source, R.id.requestContactsPermissionNotNow, "field 'requestContactsPermissionNotNowTv'", TextView.class);
    target.requestContactsPermissionIv = Utils.findRequiredViewAsType(source, R.id.requestContactsPermissionIv, "field 'requestContactsPermissionIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    PhonebookAddUserTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references lets the views be collected while the fragment object itself lives
    // on.
    target.recyclerView = null;
    target.loadingLayout = null;
    target.requestContactsPermissionsLayout = null;
    target.requestContactsPermissionTv = null;
    target.acceptTermsCB = null;
    target.requestContactsPermissionNotNowTv = null;
    target.requestContactsPermissionIv = null;
  }
}
