/*
 * Shows the device's phone contacts in a bottom sheet so the user can pick friends, and hands the
 * picked set to the host activity. onCreateView binds the views and ties the sheet's states to two
 * layouts. It then either loads contacts at once or shows a prompt and asks for READ_CONTACTS.
 * Permission results go through onRequestPermissionsResult into EasyPermissions. A grant reruns
 * loadContacts, and a permanent denial offers the app settings dialog. loadContacts builds the
 * adapter and links the search box to its filter, and the adapter reports picks through
 * friendsSelected to the OnUnlockSchoolRequestListener host.
 */
package com.tallevex.carmen.ui;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.UnlockSchoolRequestAdapter;
import com.tallevex.carmen.app.ChooseSchoolActivity;
import com.tallevex.carmen.data.PhoneBookContactData;
import com.tallevex.carmen.utils.DisableableBottomSheetBehavior;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class UnlockSchoolRequestFragment extends Fragment implements UnlockSchoolRequestAdapter.UnlockSchoolRequestAdapterCallback, EasyPermissions.PermissionCallbacks {
	private static final String TAG = UnlockSchoolRequestFragment.class.getSimpleName();

	/**
	 * Taken from the sheet in onCreateView and used to lock dragging once the sheet has expanded.
	 */
	private DisableableBottomSheetBehavior bottomSheetBehavior;

	private ConstraintLayout parentLayout;
	private ConstraintLayout bottomSheetLayout;
	private RelativeLayout bottomSheet;
	private EditText searchEt;
	private TextView cancelTv;
	private TextView requestPermissionTv;
	private RecyclerView friendsRecycler;
	private View dragView;
	private ImageView backIv;
	private Group searchGroup;

	/**
	 * Host activity, set in onAttach and cleared in onDetach; it receives the final contact
	 * selection.
	 */
	private OnUnlockSchoolRequestListener mListener;

	public UnlockSchoolRequestFragment() {
		// Required empty public constructor
	}

	public static UnlockSchoolRequestFragment newInstance() {
		UnlockSchoolRequestFragment fragment = new UnlockSchoolRequestFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_unlock_school_request, container, false);

		searchEt = rootView.findViewById(R.id.search_et);
		friendsRecycler = rootView.findViewById(R.id.recycler_view);
		bottomSheet = rootView.findViewById(R.id.root_bottom_sheet);
		cancelTv = rootView.findViewById(R.id.cancel_tv);
		dragView = rootView.findViewById(R.id.drag_view);
		bottomSheetLayout = rootView.findViewById(R.id.bottom_sheet_layout);
		parentLayout = rootView.findViewById(R.id.parent_layout);
		backIv = rootView.findViewById(R.id.back_iv);
		requestPermissionTv = rootView.findViewById(R.id.request_permission_tv);
		searchGroup = rootView.findViewById(R.id.search_group);
		// The sheet's layout must declare this subclass as its behavior, otherwise the cast throws
		// ClassCastException.
		bottomSheetBehavior = (DisableableBottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);

		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {

				// Expanded switches to the white layout without the drag handle, while collapsed
				// and dragging both restore the grey layout with the handle; other states such as
				// settling or hidden change nothing.
				switch (newState) {
					case BottomSheetBehavior.STATE_EXPANDED: {
						Log.d(TAG, "new state -> STATE_EXPANDED");
						setExpandedLayout();
						break;
					}
					case BottomSheetBehavior.STATE_COLLAPSED: {
						Log.d(TAG, "new state -> STATE_COLLAPSED");
						setCollapsedLayout();
						break;
					}
					case BottomSheetBehavior.STATE_DRAGGING: {
						Log.d(TAG, "new state -> STATE_DRAGGING");
						setCollapsedLayout();
						break;
					}
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {

			}
		});


		// One-shot: the first time the search box gains focus the sheet expands and this listener
		// removes itself, so later focus changes do not expand it again.
		searchEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					setExpandedLayout();
					searchEt.setOnFocusChangeListener(null);
				}
			}
		});

		// The cancel button stays hidden until the search text is non-empty; afterTextChanged in
		// loadContacts toggles it.
		cancelTv.setVisibility(View.GONE);

		// Replaces this screen with ChooseSchoolActivity, sliding in from the right, and finishes
		// the host activity so it is no longer on the back stack.
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdded()) {
					if (getActivity() != null) {
						Intent intent = new Intent(UnlockSchoolRequestFragment.this.getContext(), ChooseSchoolActivity.class);
						startActivity(intent, ActivityOptions.makeCustomAnimation(UnlockSchoolRequestFragment.this.getContext(), R.anim.infromright, R.anim.outtoleft).toBundle());
						UnlockSchoolRequestFragment.this.getActivity().finish();
					}
				}
			}
		});

		showPermissionRequestUI();

		// With the permission already held, contacts load at once; otherwise the prompt stays and
		// the system dialog is requested, and a later grant reaches loadContacts through its
		// @AfterPermissionGranted(10) annotation.
		if (contactsPermissionGranted()) {
			showContactsUI();
			loadContacts();
		} else {
			showPermissionRequestUI();
			requestContactsPermission();
		}

		// One-shot like the focus listener: the first tap on the root expands the sheet and then
		// removes the listener.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				setExpandedLayout();
				rootView.setOnClickListener(null);
			}
		});

		return rootView;
	}

	private void showContactsUI() {
		searchGroup.setVisibility(View.VISIBLE);
		requestPermissionTv.setVisibility(View.GONE);
		friendsRecycler.setVisibility(View.VISIBLE);
		requestPermissionTv.setOnClickListener(null);
	}

	/**
	 * Reports false while the fragment is not attached, so the caller falls back to the permission
	 * prompt.
	 */
	private boolean contactsPermissionGranted() {
		if (isAdded() && getContext() != null) {
			String[] perms = {Manifest.permission.READ_CONTACTS};
			return EasyPermissions.hasPermissions(getContext(), perms);
		} else {
			return false;
		}
	}

	private void requestContactsPermission() {
		String[] perms = {Manifest.permission.READ_CONTACTS};
		EasyPermissions.requestPermissions(this, getString(R.string.contacts_permission_subtitle),
				10, perms);
	}

	/**
	 * Hides search and list and makes the prompt text tappable to request again; showContactsUI
	 * undoes each of these, including dropping the click listener.
	 */
	private void showPermissionRequestUI() {
		searchGroup.setVisibility(View.GONE);
		requestPermissionTv.setVisibility(View.VISIBLE);
		friendsRecycler.setVisibility(View.GONE);
		requestPermissionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestContactsPermission();
			}
		});
	}

	/**
	 * Runs directly when the permission is already held, and through EasyPermissions after a grant
	 * with request code 10; it does nothing while the fragment is detached.
	 */
	@AfterPermissionGranted(10)
	private void loadContacts() {
		if (isAdded() && getActivity() != null) {

			// Reads only phone-number data rows (MIME type filter), each with id, display name and
			// number, sorted by name ignoring case.
			Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
					ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
					null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");

			ArrayList<PhoneBookContactData> contacts = new ArrayList<>();
			// Display names already added; only the first row for a name is kept, so a contact
			// with two numbers appears once, with whichever number the cursor returned first, and
			// two contacts sharing a display name also become one entry.
			HashSet<String> names = new HashSet<>();

			// An empty or null cursor leaves the list empty, and the adapter is still set up with
			// it.
			if (phones != null && phones.moveToFirst()) {
				do {
					String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					if (!names.contains(name)) {
						names.add(name);
						int phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						contacts.add(new PhoneBookContactData(name, phones.getString(phoneNumberIndex)));
					}
				} while (phones.moveToNext());
			}

			if (phones != null && !phones.isClosed()) {
				phones.close();
			}


			// set up the RecyclerView
			UnlockSchoolRequestAdapter adapter = new UnlockSchoolRequestAdapter(this, getContext(), contacts);
			friendsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
			friendsRecycler.setAdapter(adapter);

			// Every text change passes the whole current text, including an empty string after
			// clearing, to the adapter's filter.
			searchEt.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }


				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					adapter.getFilter().filter(s);

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Tapping cancel clears the text, which runs this watcher again with empty
					// text: the list is refiltered and cancel hides itself.
					if (s.toString().length() > 0) {
						cancelTv.setVisibility(View.VISIBLE);
						cancelTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								searchEt.setText("");
							}
						});
					} else {
						cancelTv.setVisibility(View.GONE);
						cancelTv.setOnClickListener(null);
					}
				}
			});
			showContactsUI();
		}
	}

	/**
	 * Shared by the collapsed and dragging states; it animates the drag handle back in and greys
	 * the background. ContextCompat.getColor uses getContext(), so the fragment must be attached.
	 */
	private void setCollapsedLayout() {
		TransitionManager.beginDelayedTransition(bottomSheetLayout);
		dragView.setVisibility(View.VISIBLE);
		parentLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.silver));
	}

	/**
	 * Also turns off user dragging, and nothing in this class turns it back on, so after the first
	 * expansion the user cannot drag the sheet down.
	 */
	private void setExpandedLayout() {
		TransitionManager.beginDelayedTransition(bottomSheetLayout);
		dragView.setVisibility(View.INVISIBLE);
		parentLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
		bottomSheetBehavior.setUserDraggingAllowed(false);
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; otherwise attaching fails with a
		// RuntimeException.
		if (context instanceof OnUnlockSchoolRequestListener) {
			mListener = (OnUnlockSchoolRequestListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnUnlockSchoolRequestListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Called by the adapter with the chosen contacts; the set is passed unchanged to the host.
	 */
	@Override
	public void friendsSelected(HashSet<PhoneBookContactData> selectedContacts) {
		mListener.selectionEnd(selectedContacts);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Only a permanent denial opens the dialog that leads to app settings; after a plain
		// denial the prompt text stays tappable to ask again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result to EasyPermissions is what triggers both the callbacks above and
		// the annotated loadContacts.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	public interface OnUnlockSchoolRequestListener {
		void selectionEnd(HashSet<PhoneBookContactData> selectedContacts);
	}
}
