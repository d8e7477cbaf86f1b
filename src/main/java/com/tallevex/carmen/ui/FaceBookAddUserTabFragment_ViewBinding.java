/*
 * Connects FaceBookAddUserTabFragment to its inflated view: it fills the four bound view fields,
 * routes fbInviteButton clicks to onFbInviteButtonClick, and undoes both in unbind.
 */
package com.tallevex.carmen.ui;

import android.view.View;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;
import com.tallevex.carmen.R;

public class FaceBookAddUserTabFragment_ViewBinding implements Unbinder {
  private FaceBookAddUserTabFragment target;

  private View fbInviteButtonView;

  public FaceBookAddUserTabFragment_ViewBinding(final FaceBookAddUserTabFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the view or has a different view
    // type.
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.loginButton, "field 'loginButton'", LoginButton.class);
    target.loginGroup = Utils.findRequiredViewAsType(source, R.id.loginGroup, "field 'loginGroup'", Group.class);
    target.inviteGroup = Utils.findRequiredViewAsType(source, R.id.inviteGroup, "field 'inviteGroup'", Group.class);
    target.facebookFriendsRecycler = Utils.findRequiredViewAsType(source, R.id.facebookFriendsRecycler, "field 'facebookFriendsRecycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.fbInviteButton, "method 'onFbInviteButtonClick'");
    fbInviteButtonView = view;
    // DebouncingOnClickListener drops a click that comes right after another one, so a quick
    // double tap opens the share dialog once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFbInviteButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    FaceBookAddUserTabFragment target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginButton = null;
    target.loginGroup = null;
    target.inviteGroup = null;
    target.facebookFriendsRecycler = null;

    // Removing the listener drops the button's reference to the fragment.
    fbInviteButtonView.setOnClickListener(null);
    fbInviteButtonView = null;
  }
}
