/*
 * An Android screen for building a new group from the user's contacts, or for viewing, editing,
 * leaving or deleting an existing group. The mState value decides what the back button, the
 * hardware back key and the main button do at each step. It also decides which of the picker,
 * group info and admin layouts is visible. Submissions are queued as background jobs, and their
 * outcomes arrive as EventBus events in onEventMainThread, which saves or uploads the group
 * picture and then leaves through onBackButtonClicked. A group picture is taken from the gallery
 * after the storage permission is granted. It is turned into a 150x150 square, stored in
 * app-private files under a name built from the group id, and uploaded to S3 with the group id as
 * its key.
 */
package com.tallevex.carmen.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.EditGroupAdminsAdapter;
import com.tallevex.carmen.adapters.EditGroupContactsAdapter;
import com.tallevex.carmen.adapters.PolymorphicGroupContactsAdapter;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.GroupMember;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.LRGroupMember;
import com.tallevex.carmen.events.AddGroupFragmentActivityEvent;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.jobs.LRGroupAddRequestJob;
import com.tallevex.carmen.jobs.LRGroupDeleteRequestJob;
import com.tallevex.carmen.jobs.LRGroupEditRequestJob;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.AWSUtil;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.rey.material.widget.Button;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The screen has two flows, chosen by the "type" extra: create (picker, then group info) and edit
 * (group info, with optional picker and admin sub-screens). mState records which sub-screen or
 * outcome is current.
 */
public class AddGroupFragmentActivity extends TalleVexBaseActivity {

    private static final String TAG = AddGroupFragmentActivity.class.getSimpleName();
    /**
     * The local picture file is named START + groupId + END. For group id "g7" that gives
     * "LR_Group-g7.jpg" inside getFilesDir(). saveGroupPic, uploadGroupPic and getGroupPicFile all
     * build the same name.
     */
    public static final String GROUP_PIC_NAME_START = "LR_Group-";
    public static final String GROUP_PIC_NAME_END = ".jpg";
    /**
     * The contact picker adapter over contactDataArrayList. showCreateGroupUI and
     * getGroupInfoFromDataBase build a new one each time they run, and its selected contacts are
     * what feed editGroupContactsAdapter.
     */
    private PolymorphicGroupContactsAdapter mAdapter = null;
    /**
     * The members shown on the group info screen. Their list is what the add and edit jobs send,
     * and what getMembersToDelete compares against. In the create flow it stays null until the
     * first successful Next.
     */
    private EditGroupContactsAdapter editGroupContactsAdapter = null;
    private EditGroupAdminsAdapter editGroupAdminsAdapter = null;
    /**
     * Online contacts that have a username, plus the current user. mAdapter holds this list, and
     * the selection flags are changed in place on its GroupMember objects.
     */
    private ArrayList<GroupMember> contactDataArrayList = null;
    /**
     * Set by showEditGroupUI from the group's owner username. It picks the delete job over the
     * leave job, and it controls whether the settings box is shown.
     */
    private boolean imOwnerOfGroup = false;
    /**
     * The current step. onCreate sets it first, and every click and event handler reads it to
     * decide what to show or whether to finish.
     */
    private stateEdit mState;
    /**
     * The latest processed picture, either a picked 150x150 image or a random bundled icon.
     * saveGroupPic writes it out, so it must be non-null when that runs.
     */
    private Bitmap groupPicBitmap;
    /**
     * Becomes true only when a picked image was processed into a non-null bitmap. On a create
     * success it chooses between uploading that picture and saving a random icon; on an edit
     * success it decides whether anything is uploaded.
     */
    private boolean isGroupPicUpdated;
    /**
     * Loaded only in the edit flow. showEditGroupUI, onEditAdminsClicked and getMembersToDelete
     * read it, so they depend on getGroupInfoFromDataBase having run first.
     */
    private LRGroupData group;
    private TransferUtility transferUtility;
    /**
     * In the edit flow it comes from the loaded group; after a create it comes from the event
     * data. It names the local picture file and the S3 key, so it must be set before any picture
     * is saved.
     */
    private String groupId;
    /**
     * Only getGroupInfoFromDataBase sets this, and only ever to true. It stays false in the create
     * flow.
     */
    private boolean isEditable;

    @BindView(R.id.title)
    TextView titleView;

    @BindView(R.id.title_hint)
    TextView titleHintView;

    @BindView(R.id.create_groups_button)
    TypefacedButton createGroupButton;

    @BindView(R.id.groups_contacts_list)
    RecyclerView selectContactsRecyclerView;

    @BindView(R.id.selected_contacts_list)
    RecyclerView selectedContactsRecyclerView;

    @BindView(R.id.contact_selection_layout)
    RelativeLayout contactsSelectionLayout;

    @BindView(R.id.group_info_layout)
    RelativeLayout groupInfoLayout;

    @BindView(R.id.group_pic)
    ImageView groupPic;

    @BindView(R.id.group_pic_edit_overlay)
    TextView groupPicEditOverlay;

    @BindView(R.id.group_name)
    EditText groupName;

    @BindView(R.id.group_description)
    EditText groupDescription;

    @BindView(R.id.group_size)
    TextView groupSize;

    @BindView(R.id.add_contacts_button)
    ImageView addContactsButton;

    @BindView(R.id.edit_admins_layout)
    RelativeLayout editAdminsLayout;

    @BindView(R.id.edit_admins_recycler_view)
    RecyclerView editAdminsRecyclerView;

    @BindView(R.id.edit_admins_button)
    TypefacedTextView editAdminsButton;

    @BindView(R.id.back_button)
    ImageButton backButton;

    @BindView(R.id.delete_group)
    RelativeLayout deleteGroup;

    @BindView(R.id.delete_group_button)
    TypefacedTextView deleteGroupButton;

    @BindView(R.id.group_settings_layout)
    LinearLayout groupSettingsLayout;

    public AddGroupFragmentActivity() {
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The layout is inflated and the @BindView fields are bound before the base onCreate call,
        // so every view field used below is already set.
        setContentView(R.layout.fragment_polymorphic_group);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);

        // Each online contact that has a username becomes an unselected GroupMember carrying its
        // username and name. Contacts without a username never appear in the picker.
        ArrayList<ContactData> contactsArrayList = LRProviderUtils.getAllOnlineMembers(getApplicationContext());
        contactDataArrayList = new ArrayList<>();
        for (ContactData contactData : contactsArrayList) {
            if (!contactData.getUsername().isEmpty()) { //Take only those contacts that have an username
                GroupMember groupMember = new GroupMember(contactData.getUsername(),
                        contactData.getName(), false);
                contactDataArrayList.add(groupMember);
            }
        }

        // The current user is appended last, using the two-argument constructor with true, so the
        // picker list contains the current user in both flows.
        contactDataArrayList.add(new GroupMember(CarmenApp.loadUsername(), true));

        // Both lists use a vertical layout and have nested scrolling turned off, so they scroll
        // together with their parent layout instead of on their own.
        LinearLayoutManager selectContactsLayoutManager = new LinearLayoutManager(this);
        selectContactsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        selectContactsRecyclerView.setLayoutManager(selectContactsLayoutManager);
        selectContactsRecyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager selectedContactsLayoutManager = new LinearLayoutManager(this);
        selectedContactsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        selectedContactsRecyclerView.setLayoutManager(selectedContactsLayoutManager);
        selectedContactsRecyclerView.setNestedScrollingEnabled(false);

        // No picture has been picked yet. transferUtility is created up front so that
        // uploadGroupPic can use it when a success event arrives.
        isGroupPicUpdated = false;
        transferUtility = AWSUtil.getTransferUtility(this);

        // The extras must be present. Type 0 starts the create flow at the picker. Type 2 starts
        // the edit flow and also needs an "id" extra. Any other value is logged and handed to
        // onBackButtonClicked.
        switch (getIntent().getExtras().getInt("type")) {
            case 0:
                mState = stateEdit.CONTACT_SELECTION;
                showCreateGroupUI();
                break;
            case 2:
                mState = stateEdit.EDIT_GROUP;
                // getGroupInfoFromDataBase has to run before showEditGroupUI, because the latter
                // reads group, isEditable, mAdapter and editGroupContactsAdapter, which are all
                // set here.
                getGroupInfoFromDataBase(getIntent().getExtras().getString("id"));
                showEditGroupUI(getIntent().getExtras().getString("id"));
                break;
            default:
                Log.d(TAG, "Unknown value in type. Returning back to caller UI");
                onBackButtonClicked();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // EventBus looks up the onEventMainThread method by its name and calls it on the main
        // thread. Job results reach this screen only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStart");

        EventBus.getDefault().unregister(this);
    }

    /**
     * This is the single exit point of the state machine: the back button, the hardware back key,
     * onCreate and the event handler all call it. Depending on mState it either steps back to an
     * earlier screen, submits the group, or finishes with RESULT_OK and the original intent.
     */
    @OnClick(R.id.back_button)
    public void onBackButtonClicked() {
        Log.d(TAG, "Back Clicked");
        switch (mState) {
            case CONTACT_SELECTION:
                hideSoftKeyboard();
                setResult(RESULT_OK, this.getIntent());
                finish();
                break;
            case CREATING_NEW_GROUP:
                // In the create flow, back from group info returns to the picker.
                // showCreateGroupUI rebuilds mAdapter after re-marking the contacts that are
                // already members.
                mState = stateEdit.CONTACT_SELECTION;
                showCreateGroupUI();
                break;
            case EDITING_CONTACTS:
                // In the edit flow, back from the picker returns to the group screen. The picker's
                // selection is not passed to editGroupContactsAdapter through updateData on this
                // path.
                mState = stateEdit.EDIT_GROUP;
                titleHintView.setVisibility(View.GONE);
                showEditGroupUI(this.getIntent().getExtras().getString("id"));
                break;
            case EDIT_ADMIN:
                // Back from the admin list returns to the group screen. showEditGroupUI hides the
                // admin layout and shows the main button again only when isEditable is true.
                mState = stateEdit.EDIT_GROUP;
                showEditGroupUI(this.getIntent().getExtras().getString("id"));
                break;
            // Back from the group screen while editing submits the changes rather than discarding
            // them; without edit rights it just finishes. It stays on screen if the name is empty
            // or no members remain. After a submit the activity finishes only when
            // GROUP_EDIT_SUCCESS arrives.
            case EDIT_GROUP:
                if (!this.isEditable) {
                    hideSoftKeyboard();
                    setResult(RESULT_OK, this.getIntent());
                    finish();
                } else if (this.groupName.getText().length() == 0) {
                    Toast toast = Toast.makeText(this,
                            getResources().getString(R.string.group_info_missing), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    this.groupName.requestFocus();
                } else if (this.editGroupContactsAdapter.getItemCount() == 0) {
                    Toast toast = Toast.makeText(this,
                            getResources().getString(R.string.create_groups_hint_text), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The edit job carries the group id, the current user, the typed name and
                    // description, the remaining members and the usernames from
                    // getMembersToDelete. With mState set to GROUP_EDITED, the next back press
                    // reaches the default case and finishes.
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new LRGroupEditRequestJob(this.group.getId(),
                            CarmenApp.loadUsername(), this.groupName.getText().toString(), this.groupDescription.getText().toString(),
                            this.editGroupContactsAdapter.getGroupMembers(), getMembersToDelete()));
                    mState = stateEdit.GROUP_EDITED;
                }
                break;
            case EDIT_CONTACT_SELECTION:
                // When the picker was reopened from group info in the create flow, back behaves
                // like Next. It moves the selection into group info, or shows the hint toast if
                // nothing is selected.
                onCreateGroupButtonClicked();
                break;
            // GROUP_CREATED, GROUP_DELETED and GROUP_LEFT are reached after a job result or a
            // leave confirmation, and back simply closes the screen.
            case GROUP_CREATED:
                hideSoftKeyboard();
                setResult(RESULT_OK, this.getIntent());
                finish();
                break;
            case GROUP_DELETED:
                hideSoftKeyboard();
                setResult(RESULT_OK, this.getIntent());
                finish();
                break;
            case GROUP_LEFT:
                hideSoftKeyboard();
                setResult(RESULT_OK, this.getIntent());
                finish();
                break;
            default:
                hideSoftKeyboard();
                setResult(RESULT_OK, this.getIntent());
                finish();
                break;
        }
    }

    /**
     * Routing the hardware back key through onBackButtonClicked means it follows the same state
     * rules as the on-screen back button and can also submit an edit.
     */
    @Override
    public void onBackPressed() {
        onBackButtonClicked();
    }

    /**
     * This opens the picker over group info. It first marks each contact as selected exactly when
     * editGroupContactsAdapter already lists it; the contains check relies on GroupMember's
     * equals. mAdapter must already exist at this point.
     */
    @OnClick(R.id.add_contacts_button)
    public void onAddContactsButtonClicked() {
        Log.d(TAG, "Add Contacts Button Clicked");
        hideSoftKeyboard();
        // Check the Contacts that are already added in the Group
        if (this.editGroupContactsAdapter != null) {
            for (GroupMember groupMember : this.contactDataArrayList) {

                if (this.editGroupContactsAdapter.getGroupMembers().contains(groupMember)) {
                    groupMember.setSelected(true);
                } else {
                    groupMember.setSelected(false);
                }
            }
        }
        this.mAdapter.notifyDataSetChanged();

        this.groupInfoLayout.setVisibility(View.GONE);
        this.titleHintView.setText(getString(R.string.create_groups_hint_text));
        this.titleHintView.setVisibility(View.VISIBLE);
        this.contactsSelectionLayout.setVisibility(View.VISIBLE);
        this.createGroupButton.setText(getResources().getString(R.string.next_button_text));

        // The picker opened from create-flow group info becomes EDIT_CONTACT_SELECTION. From any
        // other state, in practice the edit-flow group screen, it becomes EDITING_CONTACTS.
        if (mState == stateEdit.CREATING_NEW_GROUP)
            mState = stateEdit.EDIT_CONTACT_SELECTION;
        else
            mState = stateEdit.EDITING_CONTACTS;
    }

    /**
     * The main button is Next on picker screens and Done on group info. mState decides between
     * moving forward, validating and queuing a job, or delegating to onBackButtonClicked.
     */
    @OnClick(R.id.create_groups_button)
    public void onCreateGroupButtonClicked() {
        Log.d(TAG, "Create Group Button Clicked");
        Toast toast;
        // The count is read before the switch. mAdapter therefore has to be non-null in every
        // state that can reach this method.
        int selectedContactCount = this.mAdapter.getSelectedContacts().size();
        switch (mState) {
            case CONTACT_SELECTION:
            case EDIT_CONTACT_SELECTION:
                // At least one contact must be selected. For example, with three selected, the
                // size label reads "3 " followed by the members title text.
                if (selectedContactCount > 0) {
                    mState = stateEdit.CREATING_NEW_GROUP;
                    this.titleHintView.setText("");
                    this.titleHintView.setVisibility(View.GONE);
                    this.contactsSelectionLayout.setVisibility(View.GONE);
                    this.groupInfoLayout.setVisibility(View.VISIBLE);

                    // The adapter is created only on the first Next. Later passes call updateData
                    // on the same instance, so the RecyclerView and the later jobs keep working
                    // with one adapter.
                    if (this.editGroupContactsAdapter == null) {
                        this.editGroupContactsAdapter = new EditGroupContactsAdapter(getApplicationContext(), this.mAdapter.getSelectedContacts(), true, CarmenApp.loadUsername());
                    } else {
                        this.editGroupContactsAdapter.updateData(this.mAdapter.getSelectedContacts());
                    }
                    this.selectedContactsRecyclerView.setAdapter(this.editGroupContactsAdapter);
                    this.createGroupButton.setText(getResources().getString(R.string.group_done_button_text));
                    this.groupSize.setText(selectedContactCount + " " + getResources().getString(R.string.group_members_title_text));
                    this.groupName.requestFocus();
                } else {
                    toast = Toast.makeText(this, getResources().getString(R.string.create_groups_hint_text), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            // Validation runs in order: the name must be non-empty, then at least one member must
            // remain. mState is left as it is, so the screen stays open until GROUP_ADD_SUCCESS
            // sets GROUP_CREATED and finishes it.
            case CREATING_NEW_GROUP:
                if (this.groupName.getText().length() == 0) {
                    toast = Toast.makeText(this,
                            getResources().getString(R.string.group_info_missing), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    this.groupName.requestFocus();
                } else if (this.editGroupContactsAdapter.getItemCount() == 0) {
                    toast = Toast.makeText(this,
                            getResources().getString(R.string.create_groups_hint_text), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new LRGroupAddRequestJob(
                            CarmenApp.loadUsername(), this.groupName.getText().toString(),
                            this.groupDescription.getText().toString(), this.editGroupContactsAdapter.getGroupMembers()));
                }
                break;
            // This is Next in the edit-flow picker. It returns to the group screen with the new
            // selection. Unlike the create path it does not set the list adapter again, since
            // showEditGroupUI has already attached editGroupContactsAdapter.
            case EDITING_CONTACTS:
                if (selectedContactCount > 0) {
                    mState = stateEdit.EDIT_GROUP;
                    this.titleHintView.setText("");
                    this.titleHintView.setVisibility(View.GONE);
                    this.contactsSelectionLayout.setVisibility(View.GONE);
                    this.groupInfoLayout.setVisibility(View.VISIBLE);

                    if (this.editGroupContactsAdapter == null) {
                        this.editGroupContactsAdapter = new EditGroupContactsAdapter(getApplicationContext(), this.mAdapter.getSelectedContacts(), true, CarmenApp.loadUsername());
                    } else {
                        this.editGroupContactsAdapter.updateData(this.mAdapter.getSelectedContacts());
                    }
                    this.createGroupButton.setText(getResources().getString(R.string.group_done_button_text));
                    this.groupSize.setText(selectedContactCount + " " + getResources().getString(R.string.group_members_title_text));
                } else {
                    toast = Toast.makeText(this, getResources().getString(R.string.create_groups_hint_text), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case EDITED_CONTACTS:
                break;
            // Done on the edit-flow group screen runs the same checks and the same edit job as
            // back does in EDIT_GROUP.
            case EDIT_GROUP:
                if (this.groupName.getText().length() == 0) {
                    toast = Toast.makeText(this,
                            getResources().getString(R.string.group_info_missing), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    this.groupName.requestFocus();
                } else if (this.editGroupContactsAdapter.getItemCount() == 0) {
                    toast = Toast.makeText(this,
                            getResources().getString(R.string.create_groups_hint_text), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    CarmenApp.getInstance().getJobManager().addJobInBackground(new LRGroupEditRequestJob(this.group.getId(), CarmenApp.loadUsername(), this.groupName.getText().toString(), this.groupDescription.getText().toString(), this.editGroupContactsAdapter.getGroupMembers(), getMembersToDelete()));
                    mState = stateEdit.GROUP_EDITED;
                }
                break;
            // Any other state, such as EDIT_ADMIN or GROUP_EDITED, is handed to
            // onBackButtonClicked, which applies that state's own back behaviour.
            default:
                Log.d(TAG, "Invalid state to handle onCreateGroupButtonClicked(). Returning to parent view.");
                onBackButtonClicked();
                break;
        }
    }

    /**
     * This runs only in the edit flow, because it reads group. Each click builds a new admin
     * adapter from the current members and the owner's username, then swaps group info and the
     * main button for the admin list.
     */
    @OnClick(R.id.edit_admins_button)
    public void onEditAdminsClicked() {
        Log.d(TAG, "Edit Admins Button Clicked");
        hideSoftKeyboard();
        LinearLayoutManager selectContactsLayoutManager = new LinearLayoutManager(this);
        selectContactsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        editAdminsRecyclerView.setLayoutManager(selectContactsLayoutManager);

        GroupMember groupOwner = new GroupMember();
        groupOwner.setUsername(group.getOwnerUsername());

        editGroupAdminsAdapter = new EditGroupAdminsAdapter(this, 
                editGroupContactsAdapter.getGroupMembers(), group.getOwnerUsername());
        editAdminsRecyclerView.setAdapter(editGroupAdminsAdapter);

        groupInfoLayout.setVisibility(View.GONE);
        createGroupButton.setVisibility(View.GONE);
        editAdminsLayout.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.group_add_admin_item_text));
        mState = stateEdit.EDIT_ADMIN;
    }

    /**
     * The create-flow picker. When members already exist, their selection flags are restored
     * before the adapter is rebuilt, so returning from group info keeps the earlier choice.
     */
    private void showCreateGroupUI() {

        if (this.editGroupContactsAdapter != null) {
            for (GroupMember groupMember : contactDataArrayList) {

                if (editGroupContactsAdapter.getGroupMembers().contains(groupMember)) {
                    groupMember.setSelected(true);
                } else {
                    groupMember.setSelected(false);
                }
            }
        }

        // The adapter receives mState.ordinal(), the position of the state in the stateEdit enum.
        // Reordering the enum constants changes the number this adapter gets.
        mAdapter = new PolymorphicGroupContactsAdapter(getApplicationContext(), this.contactDataArrayList, mState.ordinal(), true, CarmenApp.loadUsername());

        this.titleView.setText(getString(R.string.create_group_header_text));
        this.createGroupButton.setText(getResources().getString(R.string.next_button_text));

        this.selectContactsRecyclerView.setVisibility(View.VISIBLE);
        this.titleHintView.setText(getString(R.string.create_groups_hint_text));
        this.titleHintView.setVisibility(View.VISIBLE);
        this.selectContactsRecyclerView.setAdapter(mAdapter);

        this.groupInfoLayout.setVisibility(View.GONE);
        this.contactsSelectionLayout.setVisibility(View.VISIBLE);
        // In the create flow the picture area always uses the add-picture background and opens the
        // gallery when tapped.
        this.groupPic.setBackground(ContextCompat.getDrawable(this, R.drawable.lr_group_add_pic_bg));

        this.groupPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Select Image Tapped");

                selectImage();
            }
        });
    }

    /**
     * This fills the group screen from group. It depends on group, isEditable,
     * editGroupContactsAdapter and mAdapter, all of which getGroupInfoFromDataBase sets. The owner
     * sees a delete option; everyone else sees leave.
     */
    private void showEditGroupUI(String itemID) {
        this.editAdminsLayout.setVisibility(View.GONE);
        this.deleteGroup.setVisibility(View.VISIBLE);
        this.groupPicEditOverlay.setVisibility(View.GONE);
        final boolean isDeleting;
        if (this.group.getOwnerUsername().equals(CarmenApp.loadUsername())) {
            this.deleteGroupButton.setText(getResources().getString(R.string.group_delete_button_text));
            this.imOwnerOfGroup = true;
            isDeleting = true;
        } else {
            this.deleteGroupButton.setText(getResources().getString(R.string.group_leave_button_text));
            this.imOwnerOfGroup = false;
            isDeleting = false;
        }

        // Tapping delete or leave opens a confirmation dialog whose title is the button text
        // followed by "?". The choice made here is captured in isDeleting so the title matches the
        // action.
        this.deleteGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(AddGroupFragmentActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.unfollow_confirmation_dialog);
                TextView titleTextView = (TypefacedTextView) dialog.findViewById(R.id.title_textView);
                if (isDeleting)
                    titleTextView.setText(R.string.group_delete_button_text);
                else
                    titleTextView.setText(R.string.group_leave_button_text);

                titleTextView.append("?");
                com.rey.material.widget.Button unfollowButton = (com.rey.material.widget.Button) dialog.findViewById(R.id.unfollow_button);
                unfollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The owner queues a delete job; its result arrives as
                        // GROUP_DELETE_SUCCESS or GROUP_DELETE_FAIL. A member who leaves sends an
                        // edit job with an empty name, an empty description, no members and only
                        // their own username to delete. mState becomes GROUP_LEFT first, so the
                        // back call made by GROUP_EDIT_SUCCESS finishes the screen.
                        if (imOwnerOfGroup)
                            CarmenApp.getInstance().getJobManager().addJobInBackground(new LRGroupDeleteRequestJob(group.getId(), CarmenApp.loadUsername()));
                        else {
                            mState = stateEdit.GROUP_LEFT;
                            CarmenApp.getInstance().getJobManager().addJobInBackground(
                                    new LRGroupEditRequestJob(group.getId(),
                                            CarmenApp.loadUsername(), "", "", new ArrayList<GroupMember>(),
                                            new ArrayList<>(Arrays.asList(CarmenApp.loadUsername()))));
                        }
                    }
                });
                Button cancelButton = (Button) dialog.findViewById(R.id.no_button);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Admins and the owner get editable name and description fields, the add-contacts button,
        // Done and a tappable picture. Everyone else gets a read-only view with the controls
        // hidden and the picture taps disabled.
        this.selectedContactsRecyclerView.setAdapter(this.editGroupContactsAdapter);
        if (this.isEditable) {
            this.createGroupButton.setText(getResources().getString(R.string.group_done_button_text));
            this.addContactsButton.setVisibility(View.VISIBLE);
            this.groupName.setEnabled(true);
            this.groupName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.edit_grey), null, null, null);
            this.groupName.setCompoundDrawablePadding(10);
            this.groupDescription.setHint(getString(R.string.create_group_description_hint_text));
            this.groupDescription.setEnabled(true);
            this.addContactsButton.setEnabled(true);
            this.createGroupButton.setVisibility(View.VISIBLE);
            this.groupPic.setBackground(ContextCompat.getDrawable(this, R.drawable.lr_group_add_pic_bg));
            groupPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Select Image Tapped");

                    selectImage();
                }
            });
        } else {
            this.createGroupButton.setVisibility(View.GONE);
            this.addContactsButton.setVisibility(View.GONE);
            this.groupName.setEnabled(false);
            this.groupName.setTextColor(Color.BLACK);
            this.groupName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            this.groupDescription.setHint(getString(R.string.create_group_description_hint_text));
            this.groupDescription.setEnabled(false);
            this.addContactsButton.setEnabled(false);
            this.createGroupButton.setVisibility(View.GONE);
            this.groupPic.setBackground(ContextCompat.getDrawable(this, R.drawable.lr_group_pic_big_bg));
            this.groupPicEditOverlay.setVisibility(View.GONE);
            groupPic.setOnClickListener(null);
        }

        // If User is group owner, the Delete Group option is visible.
        // Otherwise, as this is a part of the group settings box, hide whole box.
        if (this.imOwnerOfGroup)
            this.groupSettingsLayout.setVisibility(View.VISIBLE);
        else
            this.groupSettingsLayout.setVisibility(View.GONE);

        // A locally saved picture is used when it exists. Otherwise Glide loads it from the group
        // picture URL. The edit overlay appears only when a picture is actually shown and the user
        // can edit.
        File file = getGroupPicFile(this.group.getId());
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            groupPic.setImageBitmap(bitmap);
            if (this.isEditable)
                groupPicEditOverlay.setVisibility(View.VISIBLE);
            else
                groupPicEditOverlay.setVisibility(View.GONE);
        } else {
            // The signature changes once per minute, so cached data is reused within the same
            // minute and fetched again after it. For example, 125,000 ms and 170,000 ms both give
            // key "2", while 180,000 ms gives "3". Both listener methods return false, so Glide
            // still handles the image or the failure as usual.
            GlideApp
                    .with(getApplicationContext())
                    .load(CarmenApp.getGroupPicUrl(this.group.getId()))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .signature(new ObjectKey(Long.toString(System.currentTimeMillis() / 60000)))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            groupPicEditOverlay.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (isEditable)
                                groupPicEditOverlay.setVisibility(View.VISIBLE);
                            else
                                groupPicEditOverlay.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(this.groupPic);
        }

        // The size label comes from the group's stored member count, not from the adapter. The
        // GROUP_CONTACTS_SELECTION_CHANGED event later replaces it with the adapter count.
        this.titleView.setText(this.group.getName());
        this.groupName.setText(this.group.getName());
        this.groupDescription.setText(this.group.getDescription());
        this.groupSize.setText(this.group.getMemberCountInt() + " " + getResources().getString(R.string.group_members_title_text));
        this.contactsSelectionLayout.setVisibility(View.GONE);
        this.groupInfoLayout.setVisibility(View.VISIBLE);
        this.selectedContactsRecyclerView.setVisibility(View.VISIBLE);

        // Both adapters are refreshed because the selection and admin flags may have changed while
        // the other screens were open.
        this.editGroupContactsAdapter.notifyDataSetChanged();
        this.mAdapter.notifyDataSetChanged();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, there is no keyboard to hide
        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The gallery opens straight away when write access to storage is granted. Otherwise the
     * permission path may show a dialog, a system prompt or a link to settings.
     */
    private void selectImage() {
        boolean permitted = hasExternalStoragePermission();

        // Check for permissions
        if (permitted) {
            choosePhotoFromLibraryIntent();
        } else {
            requestExternalStoragePermission();
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked. The gallery opens only when it is granted.
     */
    private boolean hasExternalStoragePermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * This chooses between three paths. If the system says a rationale should be shown, an
     * explanation dialog appears whose OK calls this method again. On the first ask, a flag is
     * stored and the system prompt is shown. On later asks with no rationale, a dialog appears
     * whose OK opens the app settings.
     */
    private void requestExternalStoragePermission() {

        if (canShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showRequestPermissionDialog(false);

        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            boolean doNotAskPermission = sharedPref.getBoolean("doNotAskStoragePermission", false);

            // For example: the first tap finds the flag false and shows the system prompt. After
            // "don't ask again" the rationale is no longer shown and the flag is already true, so
            // the next tap leads to the settings dialog.
            if (!doNotAskPermission) {
                //First time asking permission?
                sharedPreferencesEditor.putBoolean("doNotAskStoragePermission", true).commit();

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        104);
            } else {
                showRequestPermissionDialog(true);
            }
        }
    }

    /**
     * Opens this app's system details page, where the user can grant the storage permission by
     * hand.
     */
    private void launchAppSettingsActivityForPermissions() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Lists the usernames of the group's stored members that no longer appear among the current
     * members. The contains check relies on GroupMember's equals. For example, stored {a,b,c} and
     * current {a,c,d} give ["b"]; the new member d travels in the member list instead.
     */
    private ArrayList<String> getMembersToDelete() {
        ArrayList<String> membersToDelete = new ArrayList<>();
        for (LRGroupMember groupMember : this.group.getGroupsMembersList()) {
            GroupMember member = new GroupMember();
            member.setUsername(groupMember.getUsername());
            member.setAdmin(groupMember.isAdmin());

            if (!this.editGroupContactsAdapter.getGroupMembers().contains(member))
                membersToDelete.add(member.getUsername());
        }

        return membersToDelete;
    }

    /**
     * Only request code 104, the one used in requestExternalStoragePermission, is handled. A grant
     * opens the gallery at once. A denial, or an empty result from a cancelled request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 104: {
                Log.d(TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION");

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "REQUEST_CODE_EXTERNAL_MEMORY_ACCESS_PERMISSION Granted");
                    choosePhotoFromLibraryIntent();
                }
                break;
            }
        }
    }

    /**
     * ActivityCompat answers false on platforms that have no runtime permissions, so this call can
     * be made at any API level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canShowRequestPermissionRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission);
    }

    /**
     * The group must exist for the given id, because its fields are read straight away. The picker
     * adapter here receives the owner's username rather than the current user's.
     */
    private void getGroupInfoFromDataBase(String itemId) {
        this.group = LRProviderGroupUtils.getGroupById(getApplicationContext(), itemId);
        this.groupId = this.group.getId();
        mAdapter = new PolymorphicGroupContactsAdapter(getApplicationContext(), this.contactDataArrayList, mState.ordinal(), true, group.getOwnerUsername());

        //Add the GroupMembers that are not part of contacts to the mAdapter, and update the admin flag of the others
        for (LRGroupMember groupMember : this.group.getGroupsMembersList()) {
            // Members that are not among the contacts are added to the picker already selected,
            // using their username as both name fields. For contacts who are members, the picker
            // entry takes on the member's admin flag.
            GroupMember member = new GroupMember(groupMember.getUsername(), groupMember.getUsername(), groupMember.isAdmin());

            if (!mAdapter.getItems().contains(member)) {
                member.setSelected(true);
                mAdapter.addUsername(member);
            } else {
                int position = mAdapter.getItems().indexOf(member);
                mAdapter.getItem(position).setAdmin(groupMember.isAdmin());
            }
        }

        // The usernames are collected to select picker rows by name below. isEditable becomes true
        // when the current user is a group admin or the group owner.
        ArrayList<LRGroupMember> currentMembers = group.getGroupsMembersList();
        ArrayList<String> groupMemberUsernames = new ArrayList<>();
        for (LRGroupMember groupMember : currentMembers) {
            groupMemberUsernames.add(groupMember.getUsername());
            GroupMember member = new GroupMember(groupMember.getUsername(), groupMember.getUsername(), groupMember.isAdmin());

            //Enable edit actions only if user is a group admin/owner
            if ((groupMember.getUsername().equals(CarmenApp.loadUsername()) && groupMember.isAdmin()) || group.getOwnerUsername().equals(CarmenApp.loadUsername()))
                this.isEditable = true;

            if (!mAdapter.getItems().contains(member)) {
                member.setSelected(true);
                mAdapter.addUsername(member);
            }
        }

        //Now select the items in mAdapter that are group members
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            // Every picker row whose username belongs to a stored member is marked selected,
            // whether it came from the contacts or was added above.
            GroupMember groupMember = mAdapter.getItem(i);
            int position = groupMemberUsernames.indexOf(groupMember.getUsername());
            if (position != -1)
                groupMember.setSelected(true);
        }
        this.selectContactsRecyclerView.setAdapter(mAdapter);
        // The member adapter starts from the picker's selected entries, takes the isEditable
        // result, and gets the owner's username.
        this.editGroupContactsAdapter = new EditGroupContactsAdapter(getApplicationContext(),
                mAdapter.getSelectedContacts(), this.isEditable, group.getOwnerUsername());
    }

    /**
     * The picker asks for any image from external media and is wrapped in a chooser. Request code
     * 2 is the one onActivityResult looks for.
     */
    private void choosePhotoFromLibraryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file_title)), 2);
    }

    /*Shows the permissions explanation dialog*/
    private void showRequestPermissionDialog(boolean startSettingsActivityOnOk) {

        // The dialog cannot be dismissed by touching outside or by the back key. If OK is to open
        // settings, the access text and a Cancel button are shown; otherwise the permission text
        // is shown with OK alone.
        final boolean shouldShowSettings = startSettingsActivityOnOk;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.permission_explanation_dialog);
        dialog.setCancelable(false);

        TextView permissionTextView = (TypefacedTextView) dialog.findViewById(R.id.permission_text);
        android.widget.Button okButton = (TypefacedButton) dialog.findViewById(R.id.ok_button);
        android.widget.Button cancelButton = (TypefacedButton) dialog.findViewById(R.id.cancel_button);

        if (startSettingsActivityOnOk) {
            permissionTextView.setText(getResources().getString(R.string.access_to_external_storage));
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            permissionTextView.setText(getResources().getString(R.string.permission_to_external_storage));
            cancelButton.setVisibility(View.GONE);
        }

        // OK either opens the app settings or goes through requestExternalStoragePermission again,
        // which can then reach the system prompt.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (shouldShowSettings) {
                    launchAppSettingsActivityForPermissions();
                } else {
                    requestExternalStoragePermission();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only a successful gallery pick is handled. The returned intent must carry a Uri, and that
     * Uri is resolved to a file path before decoding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 2) {

                String mCurrentPhotoPath;
                Uri uri = data.getData();
                mCurrentPhotoPath = getImagePath(uri);

                //Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // The first decode fills in only the image bounds. An inSampleSize of 1 then makes
                // the second decode load the image at full resolution.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

                bmOptions.inSampleSize = 1;
                bmOptions.inJustDecodeBounds = false;

                // The processing step recycles the full-size bitmap and returns a new 150x150
                // bitmap, or null when there is no path or the EXIF read fails.
                Bitmap groupPicBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                groupPicBitmap = getRotatedAndScaledBitmap(mCurrentPhotoPath, groupPicBitmap);

                this.groupPicBitmap = groupPicBitmap;

                // Only a non-null result updates the preview, shows the overlay and sets
                // isGroupPicUpdated. A null result leaves the flag as it was.
                if (groupPicBitmap != null) {
                    this.isGroupPicUpdated = true;

                    this.groupPic.setImageBitmap(groupPicBitmap);
                    this.groupPicEditOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Writes groupPicBitmap as a JPEG at quality 100 into private app storage, replacing any
     * earlier file for the same groupId. An IOException is only printed, and uploadGroupPic then
     * finds no file.
     */
    private void saveGroupPic() {
        try {
            FileOutputStream groupPicStream = openFileOutput(GROUP_PIC_NAME_START + this.groupId + GROUP_PIC_NAME_END, Context.MODE_PRIVATE);
            this.groupPicBitmap.compress(Bitmap.CompressFormat.JPEG, 100, groupPicStream);
            groupPicStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void uploadRandomGroupPic() {
        Random rand = new Random();
        // nextInt(5) returns 0 to 4, one index for each of the five bundled icons. The chosen icon
        // is saved only as the local file; no transfer is started here.
        int randInt = rand.nextInt(5);
        int[] drawables = {R.drawable.genericgroupicondarkgreen, R.drawable.genericgroupicongreen, R.drawable.genericgroupiconorange,
                R.drawable.genericgroupiconpink, R.drawable.genericgroupiconyellow};
        this.groupPicBitmap = BitmapFactory.decodeResource(this.getResources(), drawables[randInt]);
        saveGroupPic();
    }

    /**
     * The picture is saved locally first. The existence check means the upload runs only if a file
     * is actually there.
     */
    private void uploadGroupPic() {
        // Save Group Profile Pic in Local
        saveGroupPic();

        String fileNameString = AddGroupFragmentActivity.GROUP_PIC_NAME_START + this.groupId + AddGroupFragmentActivity.GROUP_PIC_NAME_END;
        File file = new File(getFilesDir(), fileNameString);
        if (file.exists()) {
            // Save Group Profile Pic in S3
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentType("image/jpeg");
            // TransferUtility uploads in the background. The object goes to the "groupspics"
            // bucket, keyed by the group id alone, with a JPEG content type.
            transferUtility.upload("groupspics", this.groupId, file, objectMetadata);
        }
    }

    /*
    Resolves the file path of an image Uri
     */
    private String getImagePath(Uri uri) {
        // Queries the media DATA column for the Uri. loadInBackground runs the query on the
        // calling thread, which here is the main thread. The path is read from the first row and
        // the cursor is closed in the finally block.
        String[] fields = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, uri, fields, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        } else
            // If the Uri  is not a content Uri
            return uri.getPath();
    }

    /**
     * Each handled case removes its sticky event, so it is not delivered again on the next
     * registration. The success cases also post a sticky ContactsFragmentEvent so the contacts
     * list reloads its groups.
     */
    public void onEventMainThread(AddGroupFragmentActivityEvent event) {
        if (event != null) {
            Toast toast;
            switch (event.eventType) {
                case GROUP_ADD_SUCCESS:
                    Log.d(TAG, "GROUP ADD successfull");
                    EventBus.getDefault().removeStickyEvent(event);
                    mState = stateEdit.GROUP_CREATED;
                    EventBus.getDefault().postSticky(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
                    // The new group id must be stored before the picture is handled, because both
                    // the file name and the S3 key are built from it. A picked picture is
                    // uploaded; otherwise a random icon is saved locally only.
                    this.groupId = (String) event.data;

                    if (this.isGroupPicUpdated)
                        uploadGroupPic();
                    else
                        uploadRandomGroupPic();

                    // With mState set to GROUP_CREATED, this back call finishes the screen.
                    this.onBackButtonClicked();
                    break;
                case GROUP_ADD_FAIL:
                    Log.d(TAG, "GROUP ADD failed");
                    EventBus.getDefault().removeStickyEvent(event);
                    toast = Toast.makeText(this, getResources().getString(R.string.group_create_failed_toast_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                // mState is not changed here. It is GROUP_EDITED after a submit or GROUP_LEFT
                // after a leave, and both states make the back call finish. The picture is
                // uploaded only if one was picked.
                case GROUP_EDIT_SUCCESS:
                    Log.d(TAG, "GROUP EDIT Success");
                    EventBus.getDefault().removeStickyEvent(event);
                    EventBus.getDefault().postSticky(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));

                    if (this.isGroupPicUpdated)
                        uploadGroupPic();

                    // Failures do not reset mState. After a failed edit it is still GROUP_EDITED,
                    // so the next back press finishes instead of submitting again.
                    this.onBackButtonClicked();
                    break;
                case GROUP_EDIT_FAIL:
                    Log.d(TAG, "GROUP EDIT Fail");
                    EventBus.getDefault().removeStickyEvent(event);
                    toast = Toast.makeText(this, getResources().getString(R.string.group_edit_failed_toast_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                // The size label follows the current member adapter. For example, removing one of
                // four members shows "3 " followed by the members title text.
                case GROUP_CONTACTS_SELECTION_CHANGED:
                    Log.d(TAG, "GROUP_CONTACTS_SELECTION_CHANGED EVENT received ");
                    EventBus.getDefault().removeStickyEvent(event);
                    if (this.editGroupContactsAdapter != null)
                        this.groupSize.setText(this.editGroupContactsAdapter.getItemCount() + " " + getResources().getString(R.string.group_members_title_text));
                    break;
                // The state is set before calling back, so back finishes instead of submitting the
                // group.
                case GROUP_DELETE_SUCCESS:
                    Log.d(TAG, "GROUP DELETE Success");
                    mState = stateEdit.GROUP_DELETED;
                    EventBus.getDefault().removeStickyEvent(event);
                    EventBus.getDefault().postSticky(new ContactsFragmentEvent(LREventType.GROUP_NEW_DATA_RECEIVED, null));
                    this.onBackButtonClicked();
                    break;
                case GROUP_DELETE_FAIL:
                    Log.d(TAG, "GROUP DELETE Success");
                    EventBus.getDefault().removeStickyEvent(event);
                    toast = Toast.makeText(this, getResources().getString(R.string.group_edit_failed_toast_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                // Unhandled event types are only logged, and their sticky events are not removed.
                default:
                    Log.d(TAG, "Unknown EVENT received ");
            }
        }
    }

    /**
     * Returns the same private file that saveGroupPic writes, so showEditGroupUI can prefer a
     * local picture over the network load.
     */
    private File getGroupPicFile(String groupId) {
        String fileNameString = AddGroupFragmentActivity.GROUP_PIC_NAME_START + groupId +
                AddGroupFragmentActivity.GROUP_PIC_NAME_END;

        return new File(getFilesDir(), fileNameString);
    }

    /*
    Rotates the image according to its EXIF orientation, crops it to a centered square
    and scales it to a 150x150 thumbnail. The source bitmaps are recycled.
     */
    private Bitmap getRotatedAndScaledBitmap(String path, Bitmap bitmap) {
        Bitmap groupPicBitmap = null;
        ExifInterface ei;
        Bitmap rotatedBitmap = null;
        Bitmap squareBitmap = null;
        Matrix matrix = new Matrix();
        // With a null path there is no EXIF data, the result stays null, and the finally block
        // still recycles the input bitmap.
        try {
            if (path != null)
                ei = new ExifInterface(path);
            else
                ei = null;

            if (ei != null) {
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                Log.d(TAG, "orientation = " + orientation);

                // Rotations follow the EXIF tag: 180 for ROTATE_180 and FLIP_VERTICAL, 90 for
                // ROTATE_90 and TRANSPOSE, and -90 for ROTATE_270 and TRANSVERSE. Other values
                // leave the identity matrix, so the image is only cropped and scaled.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Log.d(TAG, "orientation resolved to 180");
                        matrix.setRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Log.d(TAG, "orientation resolved to 90");
                        matrix.setRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Log.d(TAG, "orientation resolved to 270");
                        matrix.setRotate(-90);
                        break;

                    default:
                        break;
                }

                // The rotation is applied with filtering over the whole image. After a 90 degree
                // turn, a 4000x3000 image becomes 3000x4000.
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // Takes a centred square whose side is the shorter edge. For 4000x3000 the crop
                // starts at x = 2000 - 1500 = 500, giving a 3000x3000 region from (500, 0). For
                // 3000x4000 it starts at y = 500.
                if (rotatedBitmap.getWidth() >= rotatedBitmap.getHeight()) {

                    squareBitmap = Bitmap.createBitmap(
                            rotatedBitmap,
                            rotatedBitmap.getWidth() / 2 - rotatedBitmap.getHeight() / 2,
                            0,
                            rotatedBitmap.getHeight(),
                            rotatedBitmap.getHeight()
                    );

                } else {

                    squareBitmap = Bitmap.createBitmap(
                            rotatedBitmap,
                            0,
                            rotatedBitmap.getHeight() / 2 - rotatedBitmap.getWidth() / 2,
                            rotatedBitmap.getWidth(),
                            rotatedBitmap.getWidth()
                    );
                }
                // The output is a new 150x150 ARGB_8888 bitmap. The square is drawn into it
                // through a scale matrix, with bitmap filtering for smoother downscaling.
                groupPicBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);

                // Both ratios are equal because the source is square. For a 3000x3000 square each
                // is 150/3000 = 0.05.
                float ratioX = 150.0f / squareBitmap.getWidth();
                float ratioY = 150.0f / squareBitmap.getHeight();

                Matrix scaleMatrix = new Matrix();
                scaleMatrix.setScale(ratioX, ratioY, 0, 0);

                Canvas canvas = new Canvas(groupPicBitmap);
                canvas.setMatrix(scaleMatrix);
                canvas.drawBitmap(squareBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The intermediate bitmaps and the caller's bitmap are recycled even after an
            // exception, so the caller must not use the bitmap it passed in after this call. Only
            // the 150x150 result survives.
            if (squareBitmap != null)
                squareBitmap.recycle();
            if (bitmap != null)
                bitmap.recycle();
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
        }

        return groupPicBitmap;
    }

    /**
     * The steps of both flows and their outcomes. GROUP_CREATED, GROUP_EDITED, GROUP_DELETED and
     * GROUP_LEFT end the screen on the next back call. Because ordinal values are passed to the
     * picker adapter, the order of the constants matters.
     */
    private enum stateEdit {
        CONTACT_SELECTION,
        CREATING_NEW_GROUP,
        EDIT_CONTACT_SELECTION,
        EDIT_GROUP,
        EDITING_CONTACTS,
        EDITED_CONTACTS,
        GROUP_CREATED,
        EDIT_ADMIN,
        GROUP_EDITED,
        GROUP_DELETED,
        GROUP_LEFT
    }
}
