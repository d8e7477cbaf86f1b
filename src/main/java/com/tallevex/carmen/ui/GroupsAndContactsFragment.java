/*
 * Shows groups and non-offline contacts in one sticky-header list, fed by two cursor loaders over
 * the app's content provider. onCreate fills the group and contact lists with placeholder rows and
 * creates the adapter. Each load result replaces its own list, and updateData then pushes groups
 * followed by contacts to the adapter. EventBus events arrive only between onStart and onStop;
 * they show a click-blocking overlay during contact sync and handle block, unblock and friend
 * deletion. Adapter callbacks open a profile fragment inside an overlay container, and
 * closeProfileView later removes it.
 */
package com.tallevex.carmen.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.GroupsAndContactsAdapter;
import com.tallevex.carmen.app.MomentActivity;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.events.GroupsAndContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.react.ProfileViewFragment;
import com.tallevex.carmen.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the callback for the loaders with ids 7 and 2, and as the adapter's interaction
 * listener, since updateData passes this to the adapter.
 */
public class GroupsAndContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        GroupsAndContactsAdapter.OnGroupsAndContactsAdapterInteraction {

    private static final String TAG = GroupsAndContactsFragment.class.getSimpleName();

    /**
     * Created by the first updateData call in onCreate, so it exists before onViewCreated attaches
     * it to the list; every later update reuses it.
     */
    private GroupsAndContactsAdapter mAdapter = null;

    private ViewGroup rootView = null;

    @BindView(R.id.listSticky)
    StickyListHeadersListView stickyHeaderListView;

    @BindView(R.id.loading_overlay_contacts)
    RelativeLayout syncingContactsOverlay;

    @BindView(R.id.profile_view_react)
    FrameLayout profileViewReact;

    @BindView(R.id.close_iv)
    ImageView closeIv;

    /**
     * True only when the last contacts load returned at least one row; it is passed to the adapter
     * on each later updateData call.
     */
    private boolean hasContacts = false;

    /**
     * The two lists that updateData merges: groupsArray holds either the single placeholder group
     * or the loaded groups, and contactsArray holds contacts followed by appended placeholder
     * rows.
     */
    ArrayList<LRGroupData> groupsArray = new ArrayList<>();
    ArrayList<ContactData> contactsArray = new ArrayList<>();

    public GroupsAndContactsFragment() {
        // Required empty public constructor
    }

    public static GroupsAndContactsFragment create() {
        return new GroupsAndContactsFragment();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means sync and profile events posted while
        // the fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    /**
     * Life cycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // added by default to see default items
        addEmptyGroup();
        // The contact placeholder goes in first because addEmptyContact clears the list; addShare
        // then appends behind it, giving [empty_contact, invite_school].
        addEmptyContact();
        addShare();

        // The adapter is created here, so before any load returns it already holds one placeholder
        // group, the empty-contact row and the share row.
        updateData(); // will add the default items

        // Prepare the loaders: 7 = groups, 2 = contacts.
        getActivity().getSupportLoaderManager().initLoader(7, null, this);
        // initLoader reuses an existing loader that has the same id and delivers its last cursor
        // again, instead of creating a new one.
        getActivity().getSupportLoaderManager().initLoader(2, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groups_contacts, container, false);
        ButterKnife.bind(this, rootView);

        // The overlay starts hidden with no listener; onEventMainThread shows it while a contact
        // sync runs.
        syncingContactsOverlay.setVisibility(View.GONE);
        syncingContactsOverlay.setOnClickListener(null);

        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click may arrive after the fragment is detached, when getActivity returns
                // null, so it is ignored then.
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // mAdapter already exists at this point because onCreate runs before onCreateView.
        stickyHeaderListView.setAdapter(mAdapter);
    }

    /**
     * LoaderManager.LoaderCallbacks<Cursor> implementation
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {

            case 7: {
                // Now create and return a CursorLoader
                return new CursorLoader(
                        getActivity(),                  // Parent activity context
                        LRProvider.LRGroupsContract.CONTENT_URI,   // Table to return data from
                        null,                           // Return default set of projection columns
                        null,                           // No where filtering (where clause)
                        null,                           // No where filtering (filter arguments)
                        "groupName COLLATE NOCASE ASC"); // Order rows
            }

            case 2: {
                // Where filter -> Select all contacts that are not OFFLINE
                String where = "status!=?";
                // Selection arguments must be strings, so the OFFLINE ordinal is converted to
                // text; reordering the ContactAvailability constants would change which stored
                // status value is excluded.
                String[] whereArgs = new String[]{String.valueOf(ContactAvailability.OFFLINE.ordinal())};

                // Creates and starts a CursorLoader along with all the events
                // specifications
                return new CursorLoader(
                        getActivity(),                  // Parent activity context
                        LRProvider.LRContact.CONTENT_URI,   // Table to return data from
                        null,                           // Return default set of projection columns
                        where,                           // Where clause
                        whereArgs,                           // Where arguments
                        "onLineStatus DESC, username COLLATE NOCASE ASC"); // Order rows
            }

            default: {
                // An invalid id was passed in
                Log.e(TAG, "onCreateLoader() failed. Invalid loader id.");
                // LoaderManager gets null for any other id; onCreate only ever requests ids 7 and
                // 2.
                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int loaderId = loader.getId();

        switch (loaderId) {

            case 7: {

                // A missing or empty groups cursor resets groupsArray to the single placeholder
                // group, so stale groups are not left on screen.
                if (data == null || (data != null && data.getCount() == 0)) {
                    addEmptyGroup();
                } else if (data.moveToFirst()) {

                    // The list is cleared only once a first row exists, so this load replaces the
                    // previous groups wholesale.
                    groupsArray.clear();

                    do {
                        LRGroupData group = LRGroupData.fromCursor(data);
                        groupsArray.add(group);
                    } while (data.moveToNext());
                }

                updateData();
            }
            break;

            case 2: {

                // hasContacts records whether this cursor had any rows; with none, the
                // empty-contact placeholder becomes the only contact.
                if (data == null || (data != null && data.getCount() == 0)) {
                    hasContacts = false;
                    addEmptyContact();
                } else {
                    hasContacts = true;
                }

                // A non-empty cursor clears the list, earlier placeholders included, and refills
                // it, skipping rows with an empty username; for example three rows, one with an
                // empty username, give two contacts.
                if (data != null && data.moveToFirst()) {

                    contactsArray.clear();
                    do {

                        ContactData contact = ContactData.fromCursor(data);
                        if (!contact.getUsername().isEmpty()) {
                            contactsArray.add(ContactData.fromCursor(data));
                        }
                    } while (data.moveToNext());
                }

                // The permission row is appended only while the fragment is attached, because the
                // check needs the hosting StartScreenActivity.
                if(isAdded() && getActivity() != null && !((StartScreenActivity) getActivity()).hasReadContactsPermission()){
                    addPermissionRequest();
                }

                // The list was cleared or reset above on both paths, so each contacts load ends
                // with exactly one share row, after the real contacts and any permission row.
                addShare();

                updateData();

            }
            break;

        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter holds one merged list, so a reset of either loader empties the whole list.
        if (loader.getId() == 2 || loader.getId() == 7) {

            Log.d(TAG, "###################### onLoaderReset");
            // false is passed here without changing the field; the next contacts load sets
            // hasContacts again.
            mAdapter.updateDataSetAndNotify(new ArrayList<Object>(), false);
        }
    }

    /**
     * GroupsAndContactsFragment_ViewBinding attaches this to the fab through a debouncing click
     * listener.
     */
    @OnClick(R.id.fab)

    public void onAddUserButtonClicked() {
        ((StartScreenActivity) getActivity()).startAddUserFragmentActivity(false, false);
    }

    /**
     * Groups always come before contacts in the merged list; for example one group and contacts
     * [alice, share] give [group, alice, share].
     */
    private void updateData() {

        ArrayList<Object> data = new ArrayList<>();
        data.addAll(groupsArray);
        data.addAll(contactsArray);

        if (mAdapter == null) {

            // Only the first call, made from onCreate, takes this branch, so the adapter starts
            // with the placeholder rows and without the hasContacts flag.
            mAdapter = new GroupsAndContactsAdapter(getActivity(), data, this);

        } else {

            mAdapter.updateDataSetAndNotify(data, hasContacts);
        }
    }

    private void addEmptyGroup() {

        // Placeholder group created with the empty constructor
        groupsArray.clear();
        // An LRGroupData from the empty constructor becomes the only entry, replacing any loaded
        // groups.
        groupsArray.add(new LRGroupData());
    }

    private void addEmptyContact() {

        // Placeholder contact marked by a specific phone number
        ContactData emptyContact = new ContactData();
        emptyContact.setPhoneNumber("empty_contact");

        // Clearing first makes this row the only contact; addShare and addPermissionRequest then
        // append after it.
        contactsArray.clear();
        contactsArray.add(emptyContact);
    }

    private void addShare() {

        // Placeholder contact marked by a specific phone number
        ContactData emptyContact = new ContactData();
        emptyContact.setPhoneNumber("invite_school");

        // This appends without clearing, so two calls without a reset in between would add two
        // share rows.
        contactsArray.add(emptyContact);
    }

    private void addPermissionRequest() {

        // Placeholder contact marked by a specific phone number
        ContactData data = new ContactData();
        data.setPhoneNumber("contacts_permission");

        // The row is appended without clearing, so it is placed before the share row that
        // onLoadFinished adds next.
        contactsArray.add(data);
    }

    @Override
    public void onGoLiveTapped(String username) {

        // A tap from any other host activity is ignored.
        if (getActivity() instanceof StartScreenActivity) {

            ((StartScreenActivity) getActivity()).goLive(MomentActivity.TypeOfMoment.DIRECT_INVITE, username);
        }

    }

    @Override
    public void onShowProfileView(String username, boolean isFriend) {
        Log.d(TAG, "onShowProfileView -> " + username);

        // The container is shown before the profile fragment is added into it; closeProfileView
        // hides it again.
        profileViewReact.setVisibility(View.VISIBLE);

        ((CarmenApp) getActivity().getApplication()).getReactNativeHost().getReactInstanceManager().
                onHostResume(((StartScreenActivity) getActivity()), ((StartScreenActivity) getActivity()));

        // Pass username into profile view react
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The tag used here is the one closeProfileView looks up when it removes the fragment.
        Fragment profileViewFragment = ProfileViewFragment.newInstance(username, isFriend, true, false, false);
        transaction.add(R.id.profile_view_react, profileViewFragment, "profile_view_fragment");

        transaction.commit();

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();

    }

    private void closeProfileView() {

        // The lookup is by the tag set in onShowProfileView; if no fragment is found, the
        // container is still hidden.
        Fragment profileViewFragment = getActivity().getSupportFragmentManager().findFragmentByTag("profile_view_fragment");

        if (profileViewFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(profileViewFragment);
            transaction.commit();
        }

        profileViewReact.setVisibility(View.GONE);
        // The list is redrawn so that adapter state changed by the block and unblock handling
        // shows up.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * While the fragment is registered, EventBus calls this on the main thread for each posted
     * GroupsAndContactsFragmentEvent.
     */
    public void onEventMainThread(GroupsAndContactsFragmentEvent event) {
        switch (event.eventType) {
            case CONTACTS_SYNC_STARTED:

                syncingContactsOverlay.setVisibility(View.VISIBLE);
                // The empty listener makes the overlay consume taps, so the list beneath cannot be
                // used during a sync.
                syncingContactsOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // block clicks
                    }
                });
                break;

            case CONTACTS_SYNC_FINISHED:

                syncingContactsOverlay.setVisibility(View.GONE);
                // Once the sync finishes, the overlay is hidden and stops taking clicks, and a
                // friend-count update is posted for other subscribers.
                syncingContactsOverlay.setOnClickListener(null);

                // Send event to update friend count
                EventBus.getDefault().post(new StateManagerEvent(LREventType.TRACK_FRIENDS_COUNT, null));

                break;

            case CONTACTS_SYNC_FAILED:

                syncingContactsOverlay.setVisibility(View.GONE);
                syncingContactsOverlay.setOnClickListener(null);
                break;

            case CLOSE_PROFILE_VIEW_EVENT:
                Log.d(TAG, "CLOSE_PROFILE_VIEW_EVENT");
                closeProfileView();

                break;

            case BLOCK_UNBLOCK_EVENT:
            {
                Log.d(TAG, "BLOCK_UNBLOCK_EVENT");

                // event.data is a username and a boolean text joined by the separator character;
                // for example "alice", separator, "true" splits into username alice and
                // didBlockContact true.
                if (event.data != null && event.data instanceof String) {

                    String[] data = ((String) event.data).split("γ");

                    String username = data[0];
                    // parseBoolean returns false for any text other than "true" in any letter
                    // case, so such text is handled as an unblock.
                    boolean didBlockContact = Boolean.parseBoolean(data[1]);

                    Log.d(TAG, "data -> username: " + username + "; blocked: " + didBlockContact);

                    if (didBlockContact) {
                        //  We did block the contact
                        Log.d(TAG, "Set user as BLOCKED -> " + username);

                        // The stored blocked-user record and the adapter's in-memory state are
                        // both updated, which keeps the list consistent without a reload.
                        LRProviderUtils.addBlockedUser(getContext(), username);
                        mAdapter.addBlockedUser(username);


                    } else {
                        // We did unblock the contact
                        Log.d(TAG, "Set user as UNBLOCKED -> " + username);

                        LRProviderUtils.deleteBlockedUser(getContext(), username);
                        mAdapter.deleteBLockedUser(username);
                    }

                }

            }
            // falls through to the delete friend handling, which also closes the profile view

            case DELETE_FRIEND_EVENT:

                // Both a direct delete event and a block or unblock event falling through from
                // above reach this point, and each of them ends with closeProfileView.
                Log.d(TAG, "DELETE_FRIEND_EVENT");

                // Delete friend configurations
                if (event.data != null && event.data instanceof String) {
                    LRProviderUtils.deleteContactByUsername(getContext(), (String) event.data);
                }

                closeProfileView();

                break;

            default:
                break;
        }
    }
}
