/*
 * Shows up to three top-ranked schools, given as an ordered list of school IDs in the fragment
 * arguments, each with a list of its benefits. onCreate queues one GetSchoolBenefitsJob per ID,
 * passing the ID's list position. onCreateView fills the three header blocks from locally stored
 * channel data. Benefit lists arrive later as SchoolRankedFragmentEvent objects, and the handler
 * routes them by their POS_0 to POS_2 type to the adapter for that position. The fragment receives
 * these events only while it is registered on the default EventBus, which is between onStart and
 * onStop.
 */
package com.tallevex.carmen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.adapters.BenefitsAdapter;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.SchoolRankedFragmentEvent;
import com.tallevex.carmen.jobs.GetSchoolBenefitsJob;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StringUtils;

import de.greenrobot.event.EventBus;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Locale;

public class RankedSchoolsFragment extends Fragment
{
    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = RankedSchoolsFragment.class.getSimpleName();

    /**
     * Ordered school IDs from the arguments, where index 0 is the first-ranked school; it stays
     * null if no arguments were set.
     */
    private ArrayList<String> schoolIDsList;

    /**
     * One adapter per ranked position (0, 1 and 2), filled by the event handler and kept on the
     * fragment so they outlive any single view.
     */
    private BenefitsAdapter benefitsAdapter1;
    private BenefitsAdapter benefitsAdapter2;
    private BenefitsAdapter benefitsAdapter3;

    /**
     * Packs the IDs under "school_ids", the key onCreate reads back, so the list is restored with
     * the arguments if the framework recreates the fragment.
     */
    public static RankedSchoolsFragment newInstance(final ArrayList<String> schoolIdsList)
    {
        RankedSchoolsFragment fragment = new RankedSchoolsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("school_ids", schoolIdsList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments can be absent when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null)
        {
            schoolIDsList = getArguments().getStringArrayList("school_ids");
        }

        if(schoolIDsList != null)
        {
            // A job is queued for every ID in the list, even though only positions 0 to 2 have an
            // adapter; the index i tells the job which position it is loading.
            for(int i = 0; i < schoolIDsList.size(); i++)
                CarmenApp.getInstance().getJobManager().addJob(new GetSchoolBenefitsJob(i, schoolIDsList.get(i)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ranked_schools, container, false);

        RecyclerView schoolBenefitsRecyclerView1 = rootView.findViewById(R.id.schoolBenefitsRecyclerView1);
        RecyclerView schoolBenefitsRecyclerView2 = rootView.findViewById(R.id.schoolBenefitsRecyclerView2);
        RecyclerView schoolBenefitsRecyclerView3 = rootView.findViewById(R.id.schoolBenefitsRecyclerView3);
        // Each of the three lists needs its own LinearLayoutManager, because a layout manager can
        // serve only one RecyclerView.
        schoolBenefitsRecyclerView1.setLayoutManager(new LinearLayoutManager(getContext()));
        schoolBenefitsRecyclerView2.setLayoutManager(new LinearLayoutManager(getContext()));
        schoolBenefitsRecyclerView3.setLayoutManager(new LinearLayoutManager(getContext()));
        // With nested scrolling off, the lists do not scroll on their own and move with the
        // enclosing scrolling layout.
        schoolBenefitsRecyclerView1.setNestedScrollingEnabled(false);
        schoolBenefitsRecyclerView2.setNestedScrollingEnabled(false);
        schoolBenefitsRecyclerView3.setNestedScrollingEnabled(false);

        // Adapters are created only on the first view creation, so benefit data already delivered
        // by events is still shown when the view is rebuilt, for example on return from the back
        // stack.
        if (benefitsAdapter1 == null)
        {
            benefitsAdapter1 = new BenefitsAdapter(getContext());
            benefitsAdapter2 = new BenefitsAdapter(getContext());
            benefitsAdapter3 = new BenefitsAdapter(getContext());
        }
        schoolBenefitsRecyclerView1.setAdapter(benefitsAdapter1);
        schoolBenefitsRecyclerView2.setAdapter(benefitsAdapter2);
        schoolBenefitsRecyclerView3.setAdapter(benefitsAdapter3);

        //Load first ranked channel
        if(schoolIDsList.size() > 0)
        {
            // Each block fills only if the list reaches that position, so a list of two IDs leaves
            // the third header as laid out in the XML; the channel is read synchronously from the
            // local provider on the main thread.
            LRChannelData channelData = LRProviderChannelUtils.getChannelById(getContext(), schoolIDsList.get(0));

            TextView channelNameTextView = rootView.findViewById(R.id.schoolNameTextView1);
            EmojiconTextView channelCountryTextView = rootView.findViewById(R.id.schoolCountryView1);
            TextView heartsCount = rootView.findViewById(R.id.heartsCountView1);
            TextView followersCount = rootView.findViewById(R.id.followersCountView1);

            channelNameTextView.setText(channelData.getName());
            // The country line is built in two steps from the owner username: setText puts the
            // emoji first, then append adds the capitalised text after it.
            channelCountryTextView.setText(StringUtils.getEmojiForCountry(channelData.getOwnerUsername()));
            channelCountryTextView.append(StringUtils.capitalizeSchoolCountryOwner(channelData.getOwnerUsername()));
            // %d with the default locale formats the count as plain digits, for example 1234
            // becomes "1234" with no grouping separators.
            heartsCount.setText(String.format(Locale.getDefault(), "%d", channelData.getHeartCount()));
            followersCount.setText(channelData.getFollowerCount());
        }

        //Load second ranked channel
        if(schoolIDsList.size() > 1)
        {
            LRChannelData channelData = LRProviderChannelUtils.getChannelById(getContext(), schoolIDsList.get(1));

            TextView channelNameTextView = rootView.findViewById(R.id.schoolNameTextView2);
            EmojiconTextView channelCountryTextView = rootView.findViewById(R.id.schoolCountryView2);
            TextView hearts = rootView.findViewById(R.id.heartsCountView2);
            TextView followersCount = rootView.findViewById(R.id.followersCountView2);

            channelNameTextView.setText(channelData.getName());
            channelCountryTextView.setText(StringUtils.getEmojiForCountry(channelData.getOwnerUsername()));
            channelCountryTextView.append(StringUtils.capitalizeSchoolCountryOwner(channelData.getOwnerUsername()));
            hearts.setText(String.format(Locale.getDefault(), "%d", channelData.getHeartCount()));
            followersCount.setText(channelData.getFollowerCount());
        }

        //Load third ranked channel
        if(schoolIDsList.size() > 2)
        {
            LRChannelData channelData = LRProviderChannelUtils.getChannelById(getContext(), schoolIDsList.get(2));

            TextView channelNameTextView = rootView.findViewById(R.id.schoolNameTextView3);
            EmojiconTextView channelCountryTextView = rootView.findViewById(R.id.schoolCountryView3);
            TextView hearts = rootView.findViewById(R.id.heartsCountView3);
            TextView followersCount = rootView.findViewById(R.id.followersCountView3);

            channelNameTextView.setText(channelData.getName());
            channelCountryTextView.setText(StringUtils.getEmojiForCountry(channelData.getOwnerUsername()));
            channelCountryTextView.append(StringUtils.capitalizeSchoolCountryOwner(channelData.getOwnerUsername()));
            hearts.setText(String.format(Locale.getDefault(), "%d", channelData.getHeartCount()));
            followersCount.setText(channelData.getFollowerCount());
        }

        ImageView leaderboardBackButton = rootView.findViewById(R.id.btnRankedSchoolsBack);
        // The back arrow hands control to the activity's back handling rather than removing the
        // fragment itself.
        leaderboardBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check skips the call if a click arrives after the fragment has been
                // detached, when getActivity() would return null.
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        return rootView;
    }

    /**
     * Called by EventBus on the main thread, so adapter updates here happen on the UI thread; the
     * adapters are non-null because onCreateView creates them before onStart registers this
     * fragment.
     */
    public void onEventMainThread(SchoolRankedFragmentEvent event)
    {
        Log.d(TAG, "onEventMainThread");
        switch (event.eventType)
        {
            case BENEFITS_DATA_POS_0:
                Log.d(TAG, "BENEFITS_DATA_POS_0");
                // Null data leaves the adapter's current list untouched, so a late empty event
                // does not wipe benefits already shown.
                if(event.data != null)
                {
                    // The payload is an untyped list cast as it stands; its element type must be
                    // whatever BenefitsAdapter.setData accepts.
                    ArrayList benefits = (ArrayList) event.data;
                    benefitsAdapter1.setData(benefits);
                }
                break;
            case BENEFITS_DATA_POS_1:
                Log.d(TAG, "BENEFITS_DATA_POS_1");
                if(event.data != null)
                {
                    ArrayList benefits = (ArrayList) event.data;
                    benefitsAdapter2.setData(benefits);
                }
                break;
            case BENEFITS_DATA_POS_2:
                Log.d(TAG, "BENEFITS_DATA_POS_2");
                if(event.data != null)
                {
                    ArrayList benefits = (ArrayList) event.data;
                    benefitsAdapter3.setData(benefits);
                }
                break;
            // Errors are only logged, and the affected list keeps whatever it showed before.
            case BENEFITS_DATA_ERROR:
                Log.d(TAG, "onEventMainThread ----> BENEFITS_DATA_ERROR");
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop()
    {
        // Unregistering in onStop pairs with the registration in onStart; events posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
