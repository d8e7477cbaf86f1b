/*
 * Connects an AddUserFragmentActivity to its back button and divider view, wiring a debounced
 * click on the back button to onBackButtonClicked; unbind, allowed once, clears both fields and
 * detaches the listener.
 */
package com.tallevex.carmen.app;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class AddUserFragmentActivity_ViewBinding implements Unbinder {
  private AddUserFragmentActivity target;

  private View backButtonView;

  public AddUserFragmentActivity_ViewBinding(final AddUserFragmentActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackButtonClicked'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageButton.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClicked();
      }
    });
    // The divider is bound as a plain View, so only its presence is checked, not its type.
    target.verticalDivider = Utils.findRequiredView(source, R.id.verticalDivider, "field 'verticalDivider'");
  }

  @Override
  public void unbind() {
    AddUserFragmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.verticalDivider = null;

    // Removing the listener drops its captured reference to the activity.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
