/*
 * Wires a friend-request row's views into its holder and sends taps on the accept and decline
 * buttons to the holder's handler methods. The two button views are kept in fields so that unbind
 * can detach their listeners as well as null the holder's fields. Unbind may run only once.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ReceivedFriendRequestsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ReceivedFriendRequestsAdapter.ViewHolder target;

  private View acceptButtonView;

  private View declineButtonView;

  public ReceivedFriendRequestsAdapter$ViewHolder_ViewBinding(final ReceivedFriendRequestsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.lrUserAvatar = Utils.findRequiredViewAsType(source, R.id.lr_user_avatar, "field 'lrUserAvatar'", ImageView.class);
    target.lrUserName = Utils.findRequiredViewAsType(source, R.id.lr_user_name, "field 'lrUserName'", TypefacedTextView.class);
    target.lrUserSubName = Utils.findRequiredViewAsType(source, R.id.lr_user_sub_name, "field 'lrUserSubName'", TypefacedTextView.class);
    View view = Utils.findRequiredView(source, R.id.lr_user_accept_button, "field 'lrUserAcceptButton' and method 'OnFriendRequestAcceptButtonClick'");
    // The accept button is looked up once; the same view is cast to ImageButton for the holder
    // field and also hosts the click listener.
    target.lrUserAcceptButton = Utils.castView(view, R.id.lr_user_accept_button, "field 'lrUserAcceptButton'", ImageButton.class);
    acceptButtonView = view;
    // The debouncing listener ignores repeat clicks that arrive in quick succession, so a fast
    // double tap does not queue two jobs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnFriendRequestAcceptButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.lr_user_decline_button, "field 'lrUserDeclineButton' and method 'OnFriendRequestDeclineButtonClick'");
    // The holder declares this field as ImageView, so the cast checks for ImageView rather than
    // ImageButton.
    target.lrUserDeclineButton = Utils.castView(view, R.id.lr_user_decline_button, "field 'lrUserDeclineButton'", ImageView.class);
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnFriendRequestDeclineButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    ReceivedFriendRequestsAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lrUserAvatar = null;
    target.lrUserName = null;
    target.lrUserSubName = null;
    target.lrUserAcceptButton = null;
    target.lrUserDeclineButton = null;

    // Listeners are removed before the references are dropped, so the buttons no longer call into
    // the holder after unbind.
    acceptButtonView.setOnClickListener(null);
    acceptButtonView = null;
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
  }
}
