/*
 * Shows one school's header and its member list. onCreate reads the "channelId" argument and
 * starts three cursor loaders on the activity's loader manager, with ids 5 for moments, 0 for
 * contacts and 9 for pending sent requests. Their results go into the header moment count and into
 * the SchoolMembersAdapter's friend and pending-request state. onViewCreated fills the header from
 * the local channel row and queues a job for the students, whose list arrives as a
 * ChannelMomentsFragmentEvent while the fragment is registered between onStart and onStop. onStart
 * also queues a server fetch of new moments, and onDestroy releases the three loaders.
 */
package com.tallevex.carmen.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.SchoolMembersAdapter;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.ChannelMomentsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.jobs.GetChannelMomentsRequestJob;
import com.tallevex.carmen.jobs.GetSchoolStudentsJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StringUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class describes the details of a given school
 */

public class SchoolMembersFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = SchoolMembersFragment.class.getSimpleName();

    @BindView(R.id.channelOwnerView)
    TypefacedTextView channelOwnerView;
    @BindView(R.id.channelMomentsCountView)
    TypefacedTextView channelMomentsCountView;
    @BindView(R.id.channelNameView)
    TypefacedTextView channelNameView;
    @BindView(R.id.channel_details_layout)
    RelativeLayout channelDetailsView;
    @BindView(R.id.channelImageView)
    ImageView channelImageView;
    @BindView(R.id.channelFollowersCountView)
    TypefacedTextView channelFollowersCountView;
    @BindView(R.id.channel_are_you_owner_label)
    TypefacedTextView channelIsFeatured;
    @BindView(R.id.channel_owner_avatar_imageview)
    ImageView channelOwnerAvatar;
    @BindView(R.id.channel_description_view)
    TypefacedTextView channelDescriptionView;
    @BindView(R.id.back_button)
    ImageButton backButton;
    @BindView(R.id.school_members_recyclerview)
    RecyclerView membersRecyclerView;

    /**
     * Set from the "channelId" argument in onCreate, which therefore requires arguments to be
     * present; every loader query and job uses it.
     */
    private String mChannelId;
    /**
     * Created in onCreate before any loader can deliver, so the loader callbacks always have an
     * adapter to update.
     */
    private SchoolMembersAdapter mAdapter = null;
    private LRChannelData mChannelData = null;

    /**
     * Returned by ButterKnife.bind and used in onDestroyView to null the bound view fields.
     */
    private Unbinder unbinder;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mChannelId = getArguments().getString("channelId");

        mAdapter = new SchoolMembersAdapter(getActivity());

        // Loader ids: 5 share moments, 0 contacts, 9 friend requests
        getActivity().getSupportLoaderManager().restartLoader(5, null, this);
        // The loaders belong to the activity's manager, so they outlive this fragment's view, and
        // onDestroy must destroy each id explicitly; restartLoader drops any earlier loader with
        // the same id and starts it again.
        getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        getActivity().getSupportLoaderManager().restartLoader(9, null, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View view = inflater.inflate(R.layout.fragment_channel_moments, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // If the channel is not in the local provider, the header keeps its layout defaults, but
        // the member list and student job are still set up.
        mChannelData = LRProviderChannelUtils.getChannelById(getContext(), mChannelId);
        // Set dynamic content
        if (mChannelData != null)
        {
            channelNameView.setText(mChannelData.getName());
            // DiskCacheStrategy.DATA keeps the downloaded image data on disk, so later loads of
            // the same URL can be served from the cache.
            GlideApp.with(this)
                    .load(CarmenApp.getChannelPicUrl(mChannelData.getName()))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(channelImageView);

            // The signature ties the avatar's cache entry to the stored app-open count, so a new
            // count such as 7 gives the key "7" and forces one fresh download, while loads with
            // the same count reuse the cached image.
            int numberAppOpen = PreferenceManager.getDefaultSharedPreferences(getContext()).
                    getInt("numberAppOpen", 0);
            String milisec = Integer.toString(numberAppOpen);
            GlideApp.with(this)
                    .load(CarmenApp.getProfilePicUrl(mChannelData.getOwnerUsername()))
                    .signature(new ObjectKey(milisec))
                    .into(channelOwnerAvatar);


            channelOwnerView.setText(StringUtils.capitalizeSchoolCountryOwner(mChannelData.getOwnerUsername()));
            channelDescriptionView.setText(mChannelData.getDescription());

            // Show a zero moment count until the loader delivers the real one
            updateChannelDynamicData(0);

        }

        // Set up the members list
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter may already hold loader results from onCreate; it is attached here once the
        // RecyclerView exists.
        membersRecyclerView.setAdapter(mAdapter);

        // Runs in the background; the resulting students are expected through onEventMainThread,
        // not as a return value.
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetSchoolStudentsJob(mChannelId));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.i(TAG, "onCreateLoader " + id);

        // A missing or empty id yields no loader for any of the three ids.
        if (mChannelId == null || mChannelId.length() == 0) {
            Log.e(TAG, "onCreateLoader() faied. Invalid channel id.");
            return null;
        }

        switch (id) {
            // The "%id%" pattern matches any objectId that contains the channel id, for example id
            // "abc" matches "x_abc_1"; rows are sorted newest first, and only the row count is
            // used.
            case 5:
                // Fetch the school's moments from the DB, filtered by school id
                return new CursorLoader(getActivity(),
                        LRProvider.LRShareMomentContract.CONTENT_URI,
                        null,
                        "objectId LIKE ?",
                        new String[]{"%" + mChannelId + "%"}, "timestamp DESC");
            case 9:
            {
                // Selects rows whose status is "pending" and whose type is "sent"; only their
                // usernames are used.
                return new CursorLoader(getActivity(),
                        LRProvider.LRUserFriendRequestsContract.CONTENT_URI,
                        null,
                        "status = ? AND type = ?",
                        new String[]{"pending", "sent"}, null);
            }
            case 0:
            {
                // Contacts are filtered by the OFFLINE enum ordinal stored as text, so the stored
                // status values must follow the ContactAvailability declaration order.
                return new CursorLoader(getActivity(),
                        LRProvider.LRContact.CONTENT_URI,
                        null,
                        "status!=?",
                        new String[]{ String.valueOf(ContactAvailability.OFFLINE.ordinal())}, null);
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        Log.i(TAG, "onLoadFinished " + id);

        // The cursor is not kept; each branch copies what it needs into plain collections before
        // the loader can close or replace the cursor.
        switch (loader.getId())
        {
            case 5:
            {
                // Show the number of school moments
                updateChannelDynamicData(data.getCount());
                break;
            }
            case 9:
            {
                // A set removes duplicate usernames, so a user with several matching rows is
                // counted once.
                final HashSet<String> pendingFriendRequest = new HashSet<>();

                if (data != null && data.moveToFirst()) {
                    do {
                        pendingFriendRequest.add(data.getString(data.getColumnIndex("username")));
                    } while (data.moveToNext());
                }

                this.mAdapter.updatePendingRequest(pendingFriendRequest);

                break;
            }
            case 0:
            {
                // Keyed by username, so a later row for the same username replaces an earlier one.
                final HashMap<String, ContactData> friend = new HashMap<>();

                if (data != null && data.moveToFirst()) {
                    do {
                        ContactData contact = ContactData.fromCursor(data);
                        friend.put(contact.getUsername(), contact);
                    } while (data.moveToNext());
                }

                this.mAdapter.updateFriends(friend);

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        Log.i(TAG, "onLoaderReset " + id);

        // On reset the cursor data is no longer valid, so each branch gives the adapter an empty
        // collection or a zero count in place of the old results.
        switch (loader.getId()) {
            case 5:
            {
                updateChannelDynamicData(0);
                break;
            }

            case 9:
            {
                this.mAdapter.updatePendingRequest(new HashSet<>());
                break;
            }

            case 0:
            {
                this.mAdapter.updateFriends(new HashMap<>());
                break;
            }

            case 8:
            {
                this.mAdapter.updateSchoolMembers(new ArrayList<>());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens before the moments job is queued, so the fragment is registered
        // when the job's results are posted.
        EventBus.getDefault().register(this);
        // Load channel moments from the server
        loadMoments();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Clears the bound view fields; loader callbacks that arrive later find
        // channelMomentsCountView null and skip the header update.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Destroys the same three ids started in onCreate, since the activity's loader manager
        // would otherwise keep them and their callbacks to this fragment.
        getActivity().getSupportLoaderManager().destroyLoader(5);
        getActivity().getSupportLoaderManager().destroyLoader(0);
        getActivity().getSupportLoaderManager().destroyLoader(9);
        super.onDestroy();
    }

    @OnClick(R.id.channel_details_layout)
    public void onChannelDetailsLayoutClicked()
    {
        return;
    }

    @OnClick(R.id.back_button)
    public void onBackButtonClicked()
    {
        Log.d(TAG, "Back Clicked");
        // The check skips the back action when the fragment is no longer attached and has no
        // activity.
        if (isAdded() && getActivity() != null)
            getActivity().onBackPressed();
    }

    public void onEventMainThread(final ChannelMomentsFragmentEvent event) {
        if(event == null)  return;

        // Only the students response is handled; every other event type on this class is ignored.
        if (event.eventType == LREventType.SCHOOL_STUDENTS_RESPONSE) {
            ArrayList students = (ArrayList) event.data;
            // Sort the school members
            Collections.sort(students);
            mAdapter.updateSchoolMembers(students);
        }
    }

    // ************************************************************** PRIVATE ***************************************************************

    private void updateChannelDynamicData(final int momentsCount) {
        // Called from loader callbacks that can run without a bound view or context, so the update
        // is skipped when either is missing. For example, a count of 3 shows "3 " followed by the
        // localised moments label.
        if (channelMomentsCountView != null && getContext() != null) {
            channelMomentsCountView.setText(momentsCount + " " + getContext().getResources().getText(R.string.channel_moments_live_this_week));
        }
    }

    private void loadMoments() {
        final ArrayList<String> channels = new ArrayList<>();
        channels.add(mChannelId);
        // The timestamp of the newest locally stored moment for this channel is passed to the job
        // along with a one-element channel list.
        long timestamp = LRProviderMomentUtils.getChannelLastMomentTimeStamp(getContext(), mChannelId);
        CarmenApp.getInstance().getJobManager().addJobInBackground(new GetChannelMomentsRequestJob(timestamp, 0L, channels));
    }
}
