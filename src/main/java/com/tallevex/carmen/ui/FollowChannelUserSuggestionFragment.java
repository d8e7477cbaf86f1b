/*
 * Shows, for one moment session, the moment's channels that the user neither follows nor has
 * pending, each row with a follow button. create stores the session id and a leave flag as
 * arguments; onViewCreated builds the rows unless the user chose to leave or the id is null or
 * empty. A click queues a LRChannelFollowRequestJob, sets a provisional label and shows a progress
 * layout. A later CHANNEL_DATA_UPDATE_EVENT finds that button by its channel-id tag, sets the
 * final label and hides the progress; EventBus delivery is limited to the time between onStart and
 * onStop.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.events.FollowChannelsUsersSuggestionEvent;
import com.tallevex.carmen.jobs.LRChannelFollowRequestJob;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class FollowChannelUserSuggestionFragment extends Fragment {

    /* Debug and Logging */
    private static final String TAG = ReceivedFriendRequestsFragment.class.getSimpleName();

    /**
     * Kept so showSuggestions can look up the channel list layout inside it.
     */
    View rootView = null;
    @BindView(R.id.followMultiChannelItems)
    LinearLayout followMultiChannelItemsLayout;
    /**
     * Holds the moment's channel ids, filled by showSuggestions, including ids that get no row.
     */
    ArrayList<String> followMultiChannelsIds = null;

    public FollowChannelUserSuggestionFragment() {
        Log.d(TAG, "FollowChannelUserSuggestionFragment");
    }

    /**
     * onViewCreated reads both argument keys without a null check, so instances should come from
     * here rather than the bare constructor.
     */
    public static FollowChannelUserSuggestionFragment create(String momentSessionId, boolean userChoseToLeaveMoment) {
        FollowChannelUserSuggestionFragment fragment = new FollowChannelUserSuggestionFragment();
        Bundle args = new Bundle();
        args.putString("moment_session_id", momentSessionId);
        args.putBoolean("userChoseToLeaveMoment", userChoseToLeaveMoment);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_follow_channel_user_suggestion, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        String momentSessionId = getArguments().getString("moment_session_id");
        Boolean userChoseToLeaveMoment = getArguments().getBoolean("userChoseToLeaveMoment");
        // Rows are skipped when leaving was chosen or there is no session id, and the layout then
        // stays as inflated.
        if(userChoseToLeaveMoment || momentSessionId == null || momentSessionId.isEmpty()){ return; }
        showSuggestions(momentSessionId);
    }


    public void onEventMainThread(FollowChannelsUsersSuggestionEvent event) {

        if (event == null) {
            return;
        }

        switch (event.eventType) {
            case CHANNEL_DATA_UPDATE_EVENT:
                // The event's data is expected to be the channel id String; events with null data
                // are ignored.
                String channelId = (String) event.data;
                if (channelId != null) {
                    updateSuggestionItem(channelId);
                }
                break;
            default:
                break;
        }
    }


    private void updateSuggestionItem(String channelId) {
        if(followMultiChannelItemsLayout != null && followMultiChannelItemsLayout.getChildCount() > 0){

            // The lookup works because showSuggestions tags each follow button with its channel
            // id; a channel that got no row returns null and is skipped.
            TypefacedButton followChannelButton = (TypefacedButton) followMultiChannelItemsLayout.findViewWithTag(channelId);
            if(followChannelButton != null){

                LRChannelData channelData = LRProviderChannelUtils.getChannelById(getContext(), channelId);
                // Statuses other than FOLLOWING and PENDING_APPROVAL keep the provisional text,
                // but the button is still recolored and disabled below.
                if (channelData.getFollowingStatus() == LRChannelData.FollowingStatus.FOLLOWING) {
                    followChannelButton.setText(R.string.channel_following_text);
                } else if (channelData.getFollowingStatus() == LRChannelData.FollowingStatus.PENDING_APPROVAL) {
                    followChannelButton.setText(R.string.channel_follow_request_approval_pending_text);
                }

                followChannelButton.setTextColor(Color.RED);
                followChannelButton.setEnabled(false);

                // The progress layout sits in the same row as the button, so it is found through
                // the button's parent.
                RelativeLayout followProgressLayout = (RelativeLayout) ((View) followChannelButton.getParent()).findViewById(R.id.follow_channel_progress_layout);
                followProgressLayout.setVisibility(View.GONE);

            }
        }
    }


    private void showSuggestions(String momentSessionId){
        Log.d(TAG, "show showSuggestions");
        followMultiChannelItemsLayout = (LinearLayout) rootView.findViewById(R.id.followMultiChannelItems);
        // Rows follow the order of the moment's channel id list.
        followMultiChannelsIds = LRProviderMomentUtils.getMomentBySessionId(getContext(), momentSessionId).getChannelIdList();
        for(String ids : followMultiChannelsIds){
            LRChannelData channel = LRProviderChannelUtils.getChannelById(getContext(), ids);
            // A row is made only for a channel stored locally with a name and not already
            // FOLLOWING or PENDING_APPROVAL; for example, a channel the user already follows gets
            // no row.
            if (channel != null && channel.getName() != null && channel.getFollowingStatus() != LRChannelData.FollowingStatus.FOLLOWING && channel.getFollowingStatus() != LRChannelData.FollowingStatus.PENDING_APPROVAL) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row gets its layout params from addView below.
                View view = vi.inflate(R.layout.follow_channels_users_suggestion_item, null);
                if (view != null) {

                    TypefacedTextView channelNameText = (TypefacedTextView) view.findViewById(R.id.followChannelName);
                    channelNameText.setText(channel.getName().trim());

                    Button followButton = (TypefacedButton) view.findViewById(R.id.followChannelButton);
                    // The tag ties the button to its channel, both for the click below and for the
                    // later update event.
                    followButton.setTag(ids);
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag().toString() != null && !view.getTag().toString().isEmpty()) {
                                Log.d(TAG, "Sending follow request for channel: " + view.getTag().toString());
                                LRChannelData channelData = LRProviderChannelUtils.getChannelById(getContext(), view.getTag().toString());
                                if (channelData != null) {
                                    // The job is queued in the background and the UI changes at
                                    // once, without waiting for its result.
                                    CarmenApp.getInstance().getJobManager().addJobInBackground(new LRChannelFollowRequestJob(view.getTag().toString(), "1"));
                                    // CLOSED channels show the pending-approval text and other
                                    // types show the following text, until the update event sets
                                    // the final label.
                                    if (channelData.getType() == LRChannelData.ChannelType.CLOSED) {
                                        ((TypefacedButton) view).setText(getResources().getString(R.string.channel_follow_request_approval_pending_text));
                                    } else {
                                        ((TypefacedButton) view).setText(getResources().getString(R.string.channel_following_text));
                                    }
                                    // Disabling blocks a second request for the same channel while
                                    // the first is in progress.
                                    view.setEnabled(false);
                                    RelativeLayout followProgressLayout = (RelativeLayout) ((View) view.getParent()).findViewById(R.id.follow_channel_progress_layout);
                                    followProgressLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Log.d(TAG, "Error: Could not send follow request. Channel id is null or empty.");
                            }
                        }
                    });
                    followMultiChannelItemsLayout.addView(view);
                }
            }
        }
    }

}
