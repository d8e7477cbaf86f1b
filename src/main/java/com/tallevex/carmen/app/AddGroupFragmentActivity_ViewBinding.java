/*
 * Connects an AddGroupFragmentActivity to the views of its layout. The constructor looks up each
 * view by id in the source view, checks its type and stores it in the target's field. For four of
 * those views it also attaches debounced click listeners that call the target's handler methods.
 * References to the four clickable views are kept so that unbind, which may run only once after
 * construction, can clear every field it set and detach the listeners.
 */
package com.tallevex.carmen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class AddGroupFragmentActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null and uses that to reject a second call.
   */
  private AddGroupFragmentActivity target;

  /**
   * Kept apart from the target's fields because unbind nulls those fields before it removes this
   * view's listener.
   */
  private View backButtonView;

  private View addContactsButtonView;

  private View createGroupButtonView;

  private View editAdminsButtonView;

  public AddGroupFragmentActivity_ViewBinding(final AddGroupFragmentActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the description string names
    // the field and method in that error message.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'onBackButtonClicked'");
    // castView fails with an exception if the view found is not an ImageButton.
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", ImageButton.class);
    backButtonView = view;
    // The debouncing listener drops taps that arrive before the previous one has been handled, so
    // a quick double tap calls onBackButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClicked();
      }
    });
    // Views with no click handler are looked up and type-checked in one step.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleView'", TextView.class);
    target.titleHintView = Utils.findRequiredViewAsType(source, R.id.title_text_hint, "field 'titleHintView'", TextView.class);
    target.contactsSelectionLayout = Utils.findRequiredViewAsType(source, R.id.contacts_selection_layout, "field 'contactsSelectionLayout'", RelativeLayout.class);
    target.groupInfoLayout = Utils.findRequiredViewAsType(source, R.id.groupinfo_layout, "field 'groupInfoLayout'", RelativeLayout.class);
    target.groupSettingsLayout = Utils.findRequiredViewAsType(source, R.id.group_settings_layout, "field 'groupSettingsLayout'", LinearLayout.class);
    target.editAdminsLayout = Utils.findRequiredViewAsType(source, R.id.admins_layout, "field 'editAdminsLayout'", RelativeLayout.class);
    target.groupPic = Utils.findRequiredViewAsType(source, R.id.group_pic_add_group, "field 'groupPic'", ImageView.class);
    target.groupPicEditOverlay = Utils.findRequiredViewAsType(source, R.id.groupinfo_cameraOverlay, "field 'groupPicEditOverlay'", TextView.class);
    target.groupName = Utils.findRequiredViewAsType(source, R.id.name_edittext, "field 'groupName'", EditText.class);
    target.groupDescription = Utils.findRequiredViewAsType(source, R.id.description_edittext, "field 'groupDescription'", EditText.class);
    target.groupSize = Utils.findRequiredViewAsType(source, R.id.username_edittext, "field 'groupSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.add_contacts_button, "field 'addContactsButton' and method 'onAddContactsButtonClicked'");
    target.addContactsButton = Utils.castView(view, R.id.add_contacts_button, "field 'addContactsButton'", ImageView.class);
    addContactsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddContactsButtonClicked();
      }
    });
    target.selectedContactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.selected_contacts_recycler_view, "field 'selectedContactsRecyclerView'", RecyclerView.class);
    target.selectContactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.select_contacts_recycler_view, "field 'selectContactsRecyclerView'", RecyclerView.class);
    target.editAdminsRecyclerView = Utils.findRequiredViewAsType(source, R.id.admins_recycler_view, "field 'editAdminsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.createGroupButton, "field 'createGroupButton' and method 'onCreateGroupButtonClicked'");
    // The type check uses the custom TypefacedButton, so a plain Button under this id would be
    // rejected.
    target.createGroupButton = Utils.castView(view, R.id.createGroupButton, "field 'createGroupButton'", TypefacedButton.class);
    createGroupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreateGroupButtonClicked();
      }
    });
    target.deleteGroup = Utils.findRequiredViewAsType(source, R.id.delete_group_button_layout, "field 'deleteGroup'", RelativeLayout.class);
    target.deleteGroupButton = Utils.findRequiredViewAsType(source, R.id.delete_group_button, "field 'deleteGroupButton'", TypefacedTextView.class);
    view = Utils.findRequiredView(source, R.id.edit_admins_btn, "field 'editAdminsButton' and method 'onEditAdminsClicked'");
    target.editAdminsButton = Utils.castView(view, R.id.edit_admins_btn, "field 'editAdminsButton'", TypefacedTextView.class);
    editAdminsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditAdminsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AddGroupFragmentActivity target = this.target;
    // A second unbind call ends here with an exception rather than a null pointer further down.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the target drop its view references once the layout is gone.
    target.backButton = null;
    target.titleView = null;
    target.titleHintView = null;
    target.contactsSelectionLayout = null;
    target.groupInfoLayout = null;
    target.groupSettingsLayout = null;
    target.editAdminsLayout = null;
    target.groupPic = null;
    target.groupPicEditOverlay = null;
    target.groupName = null;
    target.groupDescription = null;
    target.groupSize = null;
    target.addContactsButton = null;
    target.selectedContactsRecyclerView = null;
    target.selectContactsRecyclerView = null;
    target.editAdminsRecyclerView = null;
    target.createGroupButton = null;
    target.deleteGroup = null;
    target.deleteGroupButton = null;
    target.editAdminsButton = null;

    // Each anonymous listener captured the target, so removing them keeps the views from holding
    // on to the activity.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    addContactsButtonView.setOnClickListener(null);
    addContactsButtonView = null;
    createGroupButtonView.setOnClickListener(null);
    createGroupButtonView = null;
    editAdminsButtonView.setOnClickListener(null);
    editAdminsButtonView = null;
  }
}
