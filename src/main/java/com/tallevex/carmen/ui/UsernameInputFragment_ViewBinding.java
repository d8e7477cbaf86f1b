/*
 * Finds UsernameInputFragment's annotated views in the inflated layout, assigns them to its fields
 * and routes submit-button clicks to onUsernameSubmitBtnClick; unbind clears all of this.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class UsernameInputFragment_ViewBinding implements Unbinder {
  private UsernameInputFragment target;

  /**
   * Kept so that unbind can remove the click listener from the button.
   */
  private View usernameSubmitButtonView;

  @UiThread
  public UsernameInputFragment_ViewBinding(final UsernameInputFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or of the wrong type, and its message names
    // the field.
    target.usernameInput = Utils.findRequiredViewAsType(source, R.id.username_input, "field 'usernameInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.username_submit_button, "field 'usernameSubmitButton' and method 'onUsernameSubmitBtnClick'");
    target.usernameSubmitButton = Utils.castView(view, R.id.username_submit_button, "field 'usernameSubmitButton'", Button.class);
    usernameSubmitButtonView = view;
    // The debouncing listener collapses rapid repeated taps into a single submit call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUsernameSubmitBtnClick();
      }
    });
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'topLayout'", RelativeLayout.class);
    target.validCharsHintText = Utils.findRequiredViewAsType(source, R.id.valid_characters_hint_text, "field 'validCharsHintText'", TextView.class);
    target.sendProgressBar = Utils.findRequiredViewAsType(source, R.id.send_progress_bar, "field 'sendProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UsernameInputFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usernameInput = null;
    target.usernameSubmitButton = null;
    target.topLayout = null;
    target.validCharsHintText = null;
    target.sendProgressBar = null;

    usernameSubmitButtonView.setOnClickListener(null);
    usernameSubmitButtonView = null;
  }
}
