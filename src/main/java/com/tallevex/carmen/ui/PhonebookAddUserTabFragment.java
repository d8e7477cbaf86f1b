/*
 * Shows the phone's contacts as an invite list, or a prompt asking for contacts access when
 * READ_CONTACTS is not granted. onResume picks between the two. Without the permission, the prompt
 * requests it under request code 102, and a grant runs permissionRequestResult, which posts sticky
 * sync events. With the permission, onResume starts loader 2: onLoadFinished copies its phone
 * rows, drops duplicates on a worker thread and hands the result to an InviteAdapter on the UI
 * thread. While started, the fragment is registered on the default EventBus and turns
 * START_SMS_INVITE events that carry a number into an SMS invite.
 */
package com.tallevex.carmen.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.InviteAdapter;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.events.ContactsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.PhonebookAddUserTabFragmentEvent;
import com.tallevex.carmen.events.StateManagerEvent;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ShareHelper;

import de.greenrobot.event.EventBus;

import java.util.HashSet;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Loader id 2 is the only one this fragment creates or handles: onResume starts it, and
 * onCreateLoader, onLoadFinished and onLoaderReset all key on it.
 */
public class PhonebookAddUserTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = PhonebookAddUserTabFragment.class.getSimpleName();

    /**
     * Filled by ButterKnife.bind in onCreateView, so every bound field below is null before that
     * call.
     */
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.loadingLayout)
    RelativeLayout loadingLayout;
    @BindView(R.id.requestContactsPermissions)
    ConstraintLayout requestContactsPermissionsLayout;
    @BindView(R.id.requestContactsPermission)
    TextView requestContactsPermissionTv;
    @BindView(R.id.acceptTermsCB)
    CheckBox acceptTermsCB;
    @BindView(R.id.requestContactsPermissionNotNow)
    TextView requestContactsPermissionNotNowTv;
    @BindView(R.id.requestContactsPermissionIv)
    ImageView requestContactsPermissionIv;

    /**
     * Replaced by a new adapter each time a load finishes, and assigned only inside the
     * runOnUiThread block.
     */
    private InviteAdapter inviteAdapter;

    public static PhonebookAddUserTabFragment create() {
        return new PhonebookAddUserTabFragment();
    }

    public PhonebookAddUserTabFragment() {
        Log.d(TAG, "PhonebookAddUserTabFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate Fragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_add_pb_user_tab, container, false);
        ButterKnife.bind(this, view);

        // Starts hidden; onLoadFinished shows it only while a non-empty result is being
        // deduplicated.
        loadingLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Hides the not-now text and its icon, then wires the request text: a click asks for
     * READ_CONTACTS only when the terms checkbox is checked and otherwise shows a toast.
     */
    private void showSyncContacts() {
        Log.d(TAG, "showSyncContacts()");

        requestContactsPermissionNotNowTv.setVisibility(View.GONE);
        requestContactsPermissionIv.setVisibility(View.GONE);

        requestContactsPermissionTv.setOnClickListener(v -> {
            if (acceptTermsCB.isChecked()) {
                if (isAdded() && getActivity() != null) {
                    // Request code 102 must match the @AfterPermissionGranted(102) annotation on
                    // permissionRequestResult, which starts the sync.
                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.access_to_contacts_desc), 102, Manifest.permission.READ_CONTACTS);
                }
            } else {
                Toast.makeText(CarmenApp.getContext(), R.string.terms_accept_text, Toast.LENGTH_LONG).show();
            }
        });
        requestContactsPermissionsLayout.setVisibility(View.VISIBLE);
    }

    private void hideSyncContacts() {
        Log.d(TAG, "hideSyncContacts()");
        requestContactsPermissionsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "on'Start() called");
        super.onStart();
        // Paired with unregister in onStop, so onEventMainThread receives events only between
        // start and stop; EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        String[] perms = {Manifest.permission.READ_CONTACTS};
        // A null context falls into the else branch, where isAdded still guards initLoader, so the
        // prompt appears only when a context exists and the permission is missing.
        if (getContext() != null && !EasyPermissions.hasPermissions(getContext(), perms)) {
            showSyncContacts();
        } else {
            if (isAdded() && getActivity() != null) {
                // initLoader reuses an existing loader with id 2 instead of building a new one, so
                // coming back to the fragment does not start a fresh contacts query each time.
                getActivity().getSupportLoaderManager().initLoader(2, null, this);
            }
            hideSyncContacts();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader " + id);

        // Id 2 queries phone rows with id, name, number and thumbnail URI, limited to the phone
        // MIME type and sorted by name without regard to case; any other id returns null.
        switch (id) {
            case 2: {
                return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone._ID,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                        },
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                        null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        Log.i(TAG, "onLoadFinished " + loader.getId() + loader.isAbandoned());
        // Results from any other loader id are ignored.
        if (loader.getId() != 2) {
            return;
        }

        // A null or empty cursor leaves both the list and the loading layout as they were.
        if (cursor != null && cursor.moveToFirst()) {
            loadingLayout.setVisibility(View.VISIBLE);

            // The copy runs off the main thread. Its MatrixCursor holds copied strings, so the
            // adapter does not depend on the loader's cursor.
            // The rows are copied here on the main thread, because the loader may close its
            // cursor once it delivers new data or is reset.
            final Cursor rows = copyRows(cursor);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Cursor cursor = rows;
                    final MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                    });
                    // A row is kept only when neither its number with spaces removed nor its name
                    // has been seen, and a skipped row adds nothing to either set. Rows arrive
                    // sorted by name, so the first row for a name wins. For example, Ann "555
                    // 1234" is kept under "5551234", a later Bob "5551234" is dropped for its
                    // number, and a later Ann "555 9999" is dropped for her name.
                    HashSet<String> numbers = new HashSet<>();
                    HashSet<String> displayNames = new HashSet<>();
                    String contactId;
                    String displayName;
                    String phone;
                    String photoUri;

                    do {
                        // Columns are found by name, so the column order of the copy does not
                        // matter here.
                        contactId = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone._ID));
                        displayName = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME));
                        phone = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        photoUri = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Data.PHOTO_THUMBNAIL_URI));

                        // Skip rows whose number or name was already added
                        String normalizedPhone = phone.replaceAll(" ", "");
                        if (!numbers.contains(normalizedPhone) && !displayNames.contains(displayName)) {
                            numbers.add(normalizedPhone);
                            displayNames.add(displayName);
                            // The stored number keeps its original spacing; only the set uses the
                            // stripped form.
                            matrixCursor.addRow(new String[]{
                                    contactId,
                                    displayName,
                                    phone,
                                    photoUri});
                        }

                        if (cursor.isClosed()) {
                            break;
                        }
                    } while (cursor.moveToNext());

                    // Puts the result on its first row before the adapter receives it.
                    matrixCursor.moveToFirst();

                    // The worker can finish after the fragment has been detached, so the activity
                    // and isAdded are checked before any view is touched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && getContext() != null) {
                                    loadingLayout.setVisibility(View.GONE);

                                    inviteAdapter = new InviteAdapter(matrixCursor);
                                    // Must come before setAdapter, because RecyclerView.Adapter
                                    // throws if stable ids are changed once it has observers.
                                    inviteAdapter.setHasStableIds(true);
                                    recyclerView.setAdapter(inviteAdapter);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Copies every column of every row as a string into an in-memory cursor, using the source row
     * count as its initial capacity. It leaves the copy on its first row and the source past its
     * last row. getString returns numeric columns in text form.
     */
    private static MatrixCursor copyRows(Cursor source) {
        MatrixCursor copy = new MatrixCursor(source.getColumnNames(), source.getCount());
        int columns = source.getColumnCount();
        if (source.moveToFirst()) {
            do {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = source.getString(i);
                }
                copy.addRow(row);
            } while (source.moveToNext());
        }
        copy.moveToFirst();
        return copy;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoaderReset " + loader.getId());

        // Nothing is swapped or cleared for id 2, so the list keeps showing the last copied rows
        // after a reset.
        switch (loader.getId()) {
            case 2:
                break;
        }
    }

    /**
     * Records the invite in analytics first, then builds the SMS intent for this one number and
     * starts it from the fragment's context.
     */
    private void startSMSInviteIntent(String number) {
        TalleVexLocalytics.getInstance().inviteFriendSent("SMS", "Add Friends View");
        Intent inviteintent = ShareHelper.getInstance(getContext()).inviteViaSMSForContact(number);
        getContext().startActivity(inviteintent);
    }

    /**
     * Logs the clicked position and does nothing else.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick at " + position);
        }
    };

    @AfterPermissionGranted(102)
    public void permissionRequestResult() {
        Log.d(TAG, "permissionRequestResult()");
        syncContacts();
    }

    /**
     * Posts the sync-started event and then the manual-trigger event as sticky events, which stay
     * on the bus so subscribers that register later still get the latest of each type.
     */
    private void syncContacts() {
        EventBus.getDefault().postSticky(new ContactsFragmentEvent(LREventType.CONTACTS_SYNC_STARTED, null));
        EventBus.getDefault().postSticky(new StateManagerEvent(LREventType.CONTACTS_SYNC_TRIGGERED_MANUALLY, null));
    }

    //region EventBus events
    @SuppressWarnings("unused")
    public void onEventMainThread(PhonebookAddUserTabFragmentEvent event) {
        if (event == null) {
            return;
        }
        // Only START_SMS_INVITE is acted on, and only when its data is a String number; any other
        // type or payload is ignored.
        switch (event.eventType) {
            case START_SMS_INVITE:
                Log.d(TAG, "Start SMS invite event received");
                if (event.data != null && event.data instanceof String) {
                    startSMSInviteIntent((String) event.data);
                }
                break;
        }
    }
    //endregion

}
