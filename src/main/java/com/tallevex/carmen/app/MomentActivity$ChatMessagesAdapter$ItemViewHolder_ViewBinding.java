/*
 * Butter Knife binding for a chat message row: the constructor looks up the username, message and
 * avatar views by id in the row view and stores them in the holder's fields, and unbind nulls
 * those fields. findRequiredViewAsType throws if a view is missing or of the wrong type, so a
 * changed layout fails at bind time.
 */
package com.tallevex.carmen.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class MomentActivity$ChatMessagesAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private MomentActivity.ChatMessagesAdapter.ItemViewHolder target;

  public MomentActivity$ChatMessagesAdapter$ItemViewHolder_ViewBinding(MomentActivity.ChatMessagesAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.usernameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameView'", TextView.class);
    target.chatMesg = Utils.findRequiredViewAsType(source, R.id.chat_msg, "field 'chatMesg'", TextView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
  }

  @Override
  public void unbind() {
    MomentActivity.ChatMessagesAdapter.ItemViewHolder target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usernameView = null;
    target.chatMesg = null;
    target.avatarView = null;
  }
}
