/*
 * Connects the avatar fragment's fields and handlers to views found by id inside a source view,
 * and later disconnects them. The constructor looks up each view, casts it to the field's type and
 * assigns it to the target. For the four interactive views it also attaches a listener that calls
 * back into the target. It keeps its own references to those four views and to the text watcher,
 * because unbind must detach exactly those listeners after clearing the target's fields. The
 * constructor runs first, and unbind may run only once.
 */
package com.tallevex.carmen.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ProfileAvatarFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the bindings as already
   * released.
   */
  private ProfileAvatarFragment target;

  /**
   * Kept only so unbind can remove the click listener from this view after the target's field has
   * been cleared.
   */
  private View profilePicClickView;

  private View doneClickView;

  private View screenNameInputView;

  private TextWatcher screenNameInputWatcher;

  private View doItLaterClickView;

  public ProfileAvatarFragment_ViewBinding(final ProfileAvatarFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is missing, and the quoted description names the field
    // and method in that error. The view is cast in a separate step so that one lookup serves both
    // the field and the listener.
    view = Utils.findRequiredView(source, 2131296875, "field 'profilePicView' and method 'onProfilePicClick'");
    target.profilePicView = Utils.castView(view, 2131296875, "field 'profilePicView'", ImageView.class);
    profilePicClickView = view;
    // The debouncing listener collapses rapid repeated taps into a single call to the target's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProfilePicClick();
      }
    });
    view = Utils.findRequiredView(source, 2131297308, "field 'doneButton' and method 'onDoneButtonClick'");
    target.doneButton = Utils.castView(view, 2131297308, "field 'doneButton'", TextView.class);
    doneClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneButtonClick();
      }
    });
    view = Utils.findRequiredView(source, 2131297589, "field 'screenNameInput' and method 'onTextChanged'");
    target.screenNameInput = Utils.castView(view, 2131297589, "field 'screenNameInput'", EditText.class);
    screenNameInputView = view;
    // Only onTextChanged is forwarded, so the target hears every edit, including programmatic
    // setText calls. The watcher is stored so that unbind can remove this exact instance.
    screenNameInputWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(screenNameInputWatcher);
    // Fields with no handler are looked up and cast in one step and need no stored reference.
    target.screenNameInputSeparator = Utils.findRequiredView(source, 2131297585, "field 'screenNameInputSeparator'");
    target.sendProgressBar = Utils.findRequiredViewAsType(source, 2131297623, "field 'sendProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, 2131296730, "field 'doItLaterText' and method 'onDoItLaterClicked'");
    target.doItLaterText = Utils.castView(view, 2131296730, "field 'doItLaterText'", TextView.class);
    doItLaterClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoItLaterClicked();
      }
    });
    target.cameraPreview = Utils.findRequiredViewAsType(source, 2131296474, "field 'cameraPreview'", FrameLayout.class);
    target.takePicture = Utils.findRequiredViewAsType(source, 2131297771, "field 'takePicture'", ImageButton.class);
    target.closePicture = Utils.findRequiredViewAsType(source, 2131296625, "field 'closePicture'", ImageButton.class);
    target.retakePicture = Utils.findRequiredViewAsType(source, 2131297502, "field 'retakePicture'", ImageButton.class);
    target.switchCamera = Utils.findRequiredViewAsType(source, 2131297754, "field 'switchCamera'", ImageButton.class);
    target.uploadAvatarTv = Utils.findRequiredViewAsType(source, 2131297861, "field 'uploadAvatarTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileAvatarFragment target = this.target;
    // A second call fails fast here instead of clearing fields and detaching listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment no longer holds references to any of the bound views.
    target.profilePicView = null;
    target.doneButton = null;
    target.screenNameInput = null;
    target.screenNameInputSeparator = null;
    target.sendProgressBar = null;
    target.doItLaterText = null;
    target.cameraPreview = null;
    target.takePicture = null;
    target.closePicture = null;
    target.retakePicture = null;
    target.switchCamera = null;
    target.uploadAvatarTv = null;

    // Listeners are removed through the stored views, because the target's fields are already null
    // at this point.
    profilePicClickView.setOnClickListener(null);
    profilePicClickView = null;
    doneClickView.setOnClickListener(null);
    doneClickView = null;
    ((TextView) screenNameInputView).removeTextChangedListener(screenNameInputWatcher);
    // The watcher is removed from the input before its reference is dropped; reversing the order
    // would leave it attached to the view.
    screenNameInputWatcher = null;
    screenNameInputView = null;
    doItLaterClickView.setOnClickListener(null);
    doItLaterClickView = null;
  }
}
