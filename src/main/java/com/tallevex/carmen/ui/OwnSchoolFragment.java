/*
 * Shows one school channel: a header with its picture, name, country, heart and follower counts
 * and live count, plus a list of its members. onCreate starts three cursor loaders. One counts
 * this school's share moments for the live count. One collects contacts that are not offline and
 * gives them to the members adapter. One collects the usernames of pending sent friend requests
 * for the same adapter. The member list itself comes from a background GetSchoolStudentsJob, whose
 * result arrives as an EventBus event between onStart and onStop. It is sorted and then handed to
 * the adapter. The header and adapter are built only when the channel was found.
 */
package com.tallevex.carmen.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.SchoolMembersAdapter;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.ChannelMomentsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.jobs.GetSchoolStudentsJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class OwnSchoolFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which newInstance stores the school id and onCreate reads it back.
     */
    private static final String OWN_SCHOOL_ID_KEY = "own_school_id";
    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on these same values.
     */
    private static final int CONTACTS_LOADER = 0;
    private static final int ALL_SHARE_MOMENTS_LOADER = 5;
    private static final int ALL_FRIEND_REQUESTS_LOADER = 9;

    /**
     * Used to look up the channel, as the LIKE pattern for share moments, and as the argument for
     * the students job.
     */
    private String ownSchoolId;
    /**
     * Set only in onCreateView when the channel was found. updateLiveGamesCount skips the update
     * while it is null.
     */
    private TextView liveCountTv;
    /**
     * Created in onCreateView only when channelData is not null.
     */
    private SchoolMembersAdapter schoolMembersAdapter;
    /**
     * Null when there were no arguments or when the lookup gave null. onCreateView builds the
     * header only when it is set.
     */
    private LRChannelData channelData;

    /**
     * The id travels in the arguments bundle, which the platform keeps when the fragment is
     * recreated. That is why it is not passed through a constructor.
     */
    public static OwnSchoolFragment newInstance(String ownSchoolId) {
        OwnSchoolFragment fragment = new OwnSchoolFragment();
        Bundle args = new Bundle();
        args.putString(OWN_SCHOOL_ID_KEY, ownSchoolId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers events only while the fragment is started. onStop unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get school ID from arguments
        if (getArguments() != null) {
            ownSchoolId = getArguments().getString(OWN_SCHOOL_ID_KEY);
            channelData = LRProviderChannelUtils.getChannelById(getContext(), ownSchoolId);
        }
        // Start the loaders for live moments, contacts and friend requests
        getLoaderManager().restartLoader(ALL_SHARE_MOMENTS_LOADER, null, this);
        getLoaderManager().restartLoader(CONTACTS_LOADER, null, this);
        getLoaderManager().restartLoader(ALL_FRIEND_REQUESTS_LOADER, null, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_own_school, container, false);
        // Setting a click listener makes the root clickable, even with a null listener, so touches
        // on empty areas stop at this view.
        root.setOnClickListener(null);
        //safety check
        if (channelData != null) {
            ImageView backImageView = root.findViewById(R.id.backImageView);
            ImageView channelPicIv = root.findViewById(R.id.channelPicIv);
            TextView channelNameTv = root.findViewById(R.id.channelNameTv);
            TextView countryEmojiTv = root.findViewById(R.id.countryEmojiTv);
            TextView countryNameTv = root.findViewById(R.id.countryNameTv);
            liveCountTv = root.findViewById(R.id.liveCountTv);
            TextView heartCountTv = root.findViewById(R.id.heartCountTv);
            TextView followerCountTv = root.findViewById(R.id.followerCountTv);
            RecyclerView schoolsRecyclerView = root.findViewById(R.id.membersRecyclerView);

            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });

            // The picture URL is derived from the channel name.
            GlideApp.with(this).load(CarmenApp.getChannelPicUrl(channelData.getName())).into(channelPicIv);
            channelNameTv.setText(channelData.getName());
            // The country emoji and name are both derived from the owner username.
            countryEmojiTv.setText(StringUtils.getEmojiForCountry(channelData.getOwnerUsername()));
            countryNameTv.setText(StringUtils.capitalizeSchoolCountryOwner(channelData.getOwnerUsername()));
            // Formatted with the default locale's digit grouping; for example, 12345 becomes
            // "12,345" in an English locale.
            heartCountTv.setText(NumberFormat.getNumberInstance().format(channelData.getHeartCount()));
            followerCountTv.setText(channelData.getFollowerCount());
            schoolsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter is created and stored in the field in one step. Later loader and event
            // callbacks use it.
            schoolsRecyclerView.setAdapter(schoolMembersAdapter = new SchoolMembersAdapter(getContext()));
            // Runs in the background. Its student list comes back through onEventMainThread as a
            // SCHOOL_STUDENTS_RESPONSE event.
            CarmenApp.getInstance().getJobManager().addJobInBackground(new GetSchoolStudentsJob(ownSchoolId));
        }

        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CONTACTS_LOADER:
                // Selects contacts whose status is not the OFFLINE ordinal. The ordinal is passed
                // as a string argument.
                return new CursorLoader(getContext(),
                        LRProvider.LRContact.CONTENT_URI,
                        null,
                        "status!=?",
                        new String[]{
                                String.valueOf(ContactAvailability.OFFLINE.ordinal())
                        },
                        null);

            case ALL_SHARE_MOMENTS_LOADER:
                // LIKE with % on both sides matches any objectId containing the school id. For
                // example, the id "abc" matches "x-abc-1". Only the row count is used from this
                // query.
                return new CursorLoader(getContext(),
                        LRProvider.LRShareMomentContract.CONTENT_URI,
                        null,
                        "objectId LIKE ?",
                        new String[]{"%" + ownSchoolId + "%"},
                        "timestamp DESC");
            // Only friend requests that are both pending and sent.
            case ALL_FRIEND_REQUESTS_LOADER:
                String selection;
                String[] selectionArgs;
                selection = "status = ? AND type = ?";
                selectionArgs = new String[]{"pending", "sent"};
                return new CursorLoader(getContext(),
                        LRProvider.LRUserFriendRequestsContract.CONTENT_URI,
                        null,
                        selection,
                        selectionArgs,
                        null);
        }
        // Returned for any id not listed above.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CONTACTS_LOADER:
                // Keyed by username, so when a username repeats, the last row read wins.
                HashMap<String, ContactData> contacts = new HashMap<String, ContactData>();

                if (null != data && data.moveToFirst()) {
                    do {
                        ContactData contactData = ContactData.fromCursor(data);
                        contacts.put(contactData.getUsername(), contactData);
                    } while (data.moveToNext());
                }

                schoolMembersAdapter.updateFriends(contacts);
                break;
            case ALL_SHARE_MOMENTS_LOADER:
                // The number of matching rows becomes the live count.
                final int LIVE_GAMES_COUNT = data.getCount();
                updateLiveGamesCount(LIVE_GAMES_COUNT);
                break;
            case ALL_FRIEND_REQUESTS_LOADER:
                // A set, so a username appearing in several requests is counted once.
                HashSet<String> pendingRequests = new HashSet<>();
                if (null != data && data.moveToFirst()) {
                    do {
                        final String otherUsername = data.getString(
                                data.getColumnIndex("username"));
                        pendingRequests.add(otherUsername);
                    } while (data.moveToNext());
                }
                schoolMembersAdapter.updatePendingRequest(pendingRequests);
                break;

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The MainThread suffix makes EventBus deliver this on the UI thread, so the adapter can be
     * updated directly.
     */
    public void onEventMainThread(ChannelMomentsFragmentEvent event) {
        if (event != null) {
            switch (event.eventType) {
                case SCHOOL_STUDENTS_RESPONSE:
                    ArrayList studentLists = (ArrayList) event.data;
                    // Sorts by the elements' natural ordering, so the elements must be mutually
                    // Comparable.
                    Collections.sort(studentLists);
                    schoolMembersAdapter.updateSchoolMembers(studentLists);
                    break;
            }
        }
    }

    /**
     * For example, a count of 3 becomes "3 " followed by the localized "live this week" text.
     */
    private void updateLiveGamesCount(int count) {
        if (liveCountTv != null && getContext() != null) {
            liveCountTv.setText(count + " " + getContext().getResources().getText(R.string.channel_moments_live_this_week));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so events sent while stopped are not received.
        EventBus.getDefault().unregister(this);
    }
}
