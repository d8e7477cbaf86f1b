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
import com.tallevex.carmen.adapters.ChannelMomentsAdapter;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.ChannelFragmentEvent;
import com.tallevex.carmen.events.ChannelMomentsFragmentEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.jobs.GetSchoolMomentsRequestJob;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StringUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

/**
 * Shows one school's header and its moments, loaded from the LRProvider moment table through
 * loader id 5. The school id is used as the channel id.
 */
public class SchoolMomentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = SchoolMomentsFragment.class.getSimpleName();
    private Unbinder unbinder;
    @BindView(R.id.channelDetailsBackButton) ImageButton backButton;
    @BindView(R.id.channelAndSchoolDetailsLayout)
    RelativeLayout channelDetailsView;
    @BindView(R.id.channelAndSchoolDetailsImage) ImageView channelImageView;
    @BindView(R.id.channelDetailsFollowersCount) TypefacedTextView channelFollowersCountView;
    @BindView(R.id.channelAndSchoolDetailsName)
    TypefacedTextView channelNameView;
    @BindView(R.id.channelDetailsIsFeatured)
    TypefacedTextView channelIsFeatured;
    @BindView(R.id.schoolDetailsOwnerAvatar) ImageView channelOwnerAvatar;
    @BindView(R.id.schoolAndChannelDetailsOwner)
    TypefacedTextView channelOwnerView;
    @BindView(R.id.schoolAndChannelDetailsMomentsCount) TypefacedTextView channelMomentsCountView;
    @BindView(R.id.channelDetailsDescription) TypefacedTextView channelDescriptionView;
    @BindView(R.id.channelMomentsRecyclerView)
    RecyclerView mChannelMomentsRecyclerView;

    private String mChannelId;
    private ChannelMomentsAdapter mChannelMomentsAdapter = null;
    private LRChannelData mChannelData = null;


    // -------------------------------------------------
    // LoaderManager.LoaderCallbacks Interface Methods
    // -------------------------------------------------

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader " + id);

        // Id 5 must match the id in onCreate, onLoadFinished and onLoaderReset. Any other id, or a
        // null or empty channel id, yields no loader.
        if(mChannelId == null || mChannelId.length() == 0 || id != 5) {
            Log.e(TAG, "onCreateLoader() faied. Invalid channel id.");
            return null;
        }

        // The wildcards on both sides match every moment whose objectId contains the channel id
        // anywhere. For example, id "ab" also matches "xaby". Results come newest first.
        return new CursorLoader(getActivity(),
                LRProvider.LRShareMomentContract.CONTENT_URI, null,
                "objectId LIKE ?",
                new String[] { "%" + mChannelId + "%" },
                "timestamp desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        Log.i(TAG, "onLoadFinished " + id);

        // Loaders with other ids on this fragment's loader manager are ignored here.
        if(loader.getId() == 5) {
            mChannelMomentsAdapter.changeCursor(cursor);
            handleEmptyMomentsView(id);

            // Update the moments and followers counts.
            updateChannelDynamicData();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        Log.i(TAG, "onLoaderReset " + id);

        if(id == 5) {
            // Drops the adapter's hold on the cursor before the loader closes it.
            mChannelMomentsAdapter.changeCursor(null);
        }
    }


    // -------------------------------------------------
    // Android Fragment Lifecycle Methods
    // -------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle. Without one, getArguments() returns null and this line
        // throws.
        mChannelId = getArguments().getString("schoolId"); // the school id is used as the channel id
        String schoolName = getArguments().getString("schoolName");
        // The adapter must exist before the loader starts, because the loader callbacks use it
        // without a null check. The restart below uses this fragment's loader manager, so id 5 is
        // scoped to this fragment and replaces any earlier loader with that id.
        mChannelMomentsAdapter = new ChannelMomentsAdapter(getActivity(), mChannelId, schoolName);
        // Restart loader (if exists) or create it
        LoaderManager.getInstance(this).restartLoader(
                5, null, this);

        // Kick off the job to get moments.
        CarmenApp.getInstance().getJobManager().addJob(new GetSchoolMomentsRequestJob());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_school_moments, container, false); //inflate the layout
        // The unbinder is kept so onDestroyView can null the bound fields.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Fetch channel data
        mChannelData = LRProviderChannelUtils.getChannelById(getContext(), mChannelId); //return the LRChannelData corresponding to the ID (school)

        // Update the header with channel data
        if (mChannelData != null) {
            channelNameView.setText(mChannelData.getName()); //name of the school on the fragment
            GlideApp.with(this).load(CarmenApp.getChannelPicUrl(mChannelData.getName())) // Load the image of the channel from the school name
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.ic_school_default)
                    .into(channelImageView); // insert it into the channelImageView

            // Load the owner's profile picture
            String signatureID = Integer.toString(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getInt("numberAppOpen", 0));
            // The "numberAppOpen" count (0 if unset) is the cache signature. The cached avatar is
            // reused until that count changes.
            GlideApp.with(this).load(CarmenApp.getProfilePicUrl(mChannelData.getOwnerUsername()))
                    .signature(new ObjectKey(signatureID))
                    .into(channelOwnerAvatar);
            channelOwnerView.setText(StringUtils.capitalizeSchoolCountryOwner(mChannelData.getOwnerUsername()));
            // onLoadFinished also sets the counts, and whichever call runs last wins.
            updateChannelDynamicData();

        }

        // Setup RecyclerView
        mChannelMomentsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter comes from onCreate, so it and its cursor survive view re-creation.
        mChannelMomentsRecyclerView.setAdapter(mChannelMomentsAdapter);

    }


    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, so the handlers below never run while the
        // fragment is stopped.
        EventBus.getDefault().register(this);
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
        // Nulls the bound views. Loader results arriving later rely on the null checks in
        // updateChannelDynamicData.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }


    // Clicks on the channel details header are ignored.
    @OnClick(R.id.channelAndSchoolDetailsLayout)
    public void onChannelDetailsLayoutClicked() {
    }



    // Button Click Helpers

    @OnClick(R.id.channelDetailsBackButton)
    public void onBackButtonClicked() {
        Log.d(TAG, "Back Clicked");
        // Both checks skip clicks delivered after the fragment has been detached.
        if(isAdded()) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }


    // Event Bus Methods

    /**
     * Listener for events relating to channel details.
     *
     * @param event An instance of ChannelFragmentEvent.
     */
    public void onEventMainThread(ChannelFragmentEvent event) {
        if(event != null) {
            // Update for global channel data changes
            if(event.eventType == LREventType.CHANNEL_DATA_UPDATE_EVENT) {
                if(mChannelId != null) {
                    // Uses the application context, so the lookup does not depend on the fragment
                    // being attached.
                    mChannelData = LRProviderChannelUtils.getChannelById(CarmenApp.getContext(), mChannelId);
                }

                // Update the view
                updateChannelDynamicData();
            }
        }
    }

    /**
     * Update dynamic information in our channel details like the
     * followers count and moments count.
     */
    private void updateChannelDynamicData() {
        // Update the moments count
        if(channelMomentsCountView != null) {
            // Shows one less than the adapter's item count. For example, 6 items read as "5 "
            // followed by the moments string. getContext() must be non-null whenever this view is
            // still bound.
            channelMomentsCountView.setText((mChannelMomentsAdapter.getItemCount() - 1) + " "+ getContext().getResources().getText(R.string.channel_moments_live_this_week));
        }

        // Update the followers count
        if(channelFollowersCountView != null && mChannelData != null) {
            // Skipped until channel data has been found for mChannelId.
            channelFollowersCountView.setText(mChannelData.getFollowerCount() +
                    " "+ getContext().getResources().getText(R.string.channel_followers_count_string));
        }
    }



  /*
    Event listeners for moment loading events
   */

    public void onEventMainThread(ChannelMomentsFragmentEvent event) {
        if (event != null) {
            switch (event.eventType) {
                case NO_MORE_MOMENTS_TO_LOAD:
                    // Redraws the list from its current cursor. Other event types are ignored.
                    mChannelMomentsAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleEmptyMomentsView(int id) {
    }

}
