package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter over a mixed list: ContactData rows use view type 1 (friend row) and any other entry
 * uses type 0 (hint row). Every branch of the friend row sets visibility, indicator and click
 * listener, because holders are recycled and would otherwise keep the previous friend's state.
 */
public class OnlineFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<Object> onlineFriends = new ArrayList<>();
    private ArrayList<MomentData> momentDatas = new ArrayList<>();
    /**
     * Maps username to the time in milliseconds when a join request was sent. An entry is dropped
     * once it is older than 300000 ms, when the friend's session shows up in momentDatas, or when
     * the friend is no longer live.
     */
    private HashMap<String, Long> joinRequestsMap = new HashMap<>();
    private OnOnlineFriendsAdapterInteraction mCallback;

    public OnlineFriendsAdapter(Context context, OnOnlineFriendsAdapterInteraction callback) {
        mCallback = callback;
        mContext = context;
    }

    /**
     * Replaces the whole list. A ContactData is skipped if an equal one is already present, while
     * Strings are always added, so hint rows can repeat. Entries of any other type are dropped.
     */
    public void updateOnlineFriends(ArrayList<Object> onlineFriends) {
        this.onlineFriends.clear();
        for (Object object : onlineFriends) {
            if (object instanceof ContactData && !this.onlineFriends.contains(object)) {
                this.onlineFriends.add(object);
            } else if (object instanceof String) {
                this.onlineFriends.add(object);
            }
        }

        notifyDataSetChanged();
    }

    public void updateMomentData(ArrayList<MomentData> momentData) {
        // The caller's list is kept as is, not copied, and it is iterated on every bind of a live
        // friend, so it must not be null.
        this.momentDatas = momentData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The values returned here must match the cases in onCreateViewHolder and
        // onBindViewHolder.
        if (onlineFriends.get(position) instanceof ContactData) {
            return 1;
        }

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new FriendsViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.friend_item_new, parent, false));
            case 0: default:
                return new HintViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.hint_item_moment_wall, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case 1:
                if (onlineFriends.get(position) instanceof ContactData) {
                    final ContactData contactData = (ContactData) onlineFriends.get(position);
                    final FriendsViewHolder friendViewHolder = (FriendsViewHolder) holder;

                    friendViewHolder.displayName.setText(String.format(mContext
                            .getString(R.string.user_name_text), contactData.getUsername()));

                    // Clears the avatar first so a recycled row doesn't show the previous friend's
                    // picture while the new one loads.
                    friendViewHolder.avatar.setImageDrawable(null);
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    // The app-open counter is the cache signature, so a cached picture is reused
                    // until the counter changes. It is 0 if the counter was never stored.
                    String string = Integer.toString(preferences.getInt("numberAppOpen", 0));

                    GlideApp.with(mContext)
                            .load(CarmenApp.getProfilePicUrl(contactData.getUsername()))
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.icon_profile_default)
                            .placeholder(R.drawable.icon_profile_default)
                            .signature(new ObjectKey(string))
                            .dontAnimate
                                    ().into(friendViewHolder.avatar);

                    if (contactData.getOnlineStatus() == MqttProto.LiveRingerStatusProto.StatusType.ONLINE) {
                        friendViewHolder.onlineIndicator.setVisibility(View.VISIBLE);

                        boolean noMomentFound = true;
                        // A non-empty session id means the friend is live.
                        if (contactData.getCurrentSessionId() != null
                                && !contactData.getCurrentSessionId().isEmpty()) {
                            friendViewHolder.liveIndicator.setVisibility(View.VISIBLE);
                            for (MomentData momentData : momentDatas) {
                                // A matching moment means the session can be joined directly, so
                                // any pending join request for this friend is cleared.
                                if (momentData.getSessionId().equals(contactData.getCurrentSessionId())) {
                                    joinRequestsMap.remove(contactData.getUsername());

                                    boolean foundGradeInvitation = false;
                                    boolean foundClassInvitation = false;
                                    boolean foundNameInvitation = false;
                                    String momentInvitationType = null;
                                    // The result does not depend on list order: school (2) beats
                                    // grade (3), which beats class (4), then name (1), then
                                    // private (0). Type 2 overwrites and stops the loop, and the
                                    // guards stop lower types from overwriting higher ones. For
                                    // example, types [1, 4, 3] give in_grade.
                                    for (ShareData shareData : momentData.getShareDataArrayList()) {
                                        if (shareData.getTypeOfInvitation() == 2) {
                                            momentInvitationType = mContext.getString(R.string.in_school);
                                            break;
                                        } else if (shareData.getTypeOfInvitation() == 3) {
                                            momentInvitationType = mContext.getString(R.string.in_grade);
                                            foundGradeInvitation = true;
                                        } else if (shareData.getTypeOfInvitation() == 4 && !foundGradeInvitation) {
                                            momentInvitationType = mContext.getString(R.string.in_class);
                                            foundClassInvitation = true;
                                        } else if (shareData.getTypeOfInvitation() == 1 && !foundClassInvitation && !foundGradeInvitation) {
                                            momentInvitationType = shareData.getName();
                                            foundNameInvitation = true;
                                        } else if (shareData.getTypeOfInvitation() == 0 && !foundNameInvitation && !foundClassInvitation && !foundGradeInvitation) {
                                            momentInvitationType = mContext.getString(R.string.in_private);
                                        }
                                    }

                                    friendViewHolder.itemLayout.setVisibility(View.VISIBLE);
                                    friendViewHolder.onlineIndicator.setBackground(ContextCompat
                                            .getDrawable(mContext, R.drawable.online_circle));
                                    friendViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mCallback.onJoinPublicMoment
                                                    (contactData.getCurrentSessionId());
                                        }
                                    });

                                    noMomentFound = false;
                                }
                            }

                            // Live, but no moment in momentDatas has this session, so the row
                            // offers a request to join instead.
                            if (noMomentFound) {
                                // Pending join requests expire after five minutes
                                if (joinRequestsMap.containsKey(contactData.getUsername())) {
                                    // A request sent at time t is still pending at t + 300000 and
                                    // expires at t + 300001.
                                    if (joinRequestsMap.get(contactData.getUsername())
                                            + 300000 < System.currentTimeMillis()) {
                                        joinRequestsMap.remove(contactData.getUsername());
                                    }
                                }

                                if (!joinRequestsMap.containsKey(contactData.getUsername())) {
                                    friendViewHolder.itemLayout.setVisibility(View.VISIBLE);
                                    friendViewHolder.onlineIndicator.setBackground(ContextCompat
                                            .getDrawable(mContext,
                                                    R.drawable.busy_circle_moment_wall));

                                    // A tap sends the request, shows the waiting indicator,
                                    // disables further taps and records the time. The map entry
                                    // keeps the waiting state when the row is rebound.
                                    friendViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mCallback.onRequestToJoin(contactData.getUsername());

                                            friendViewHolder
                                                    .onlineIndicator.setBackground(ContextCompat
                                                    .getDrawable(mContext, R.drawable
                                                            .wait_for_answer_circle_moment_wall));
                                            friendViewHolder.itemLayout.setOnClickListener(null);

                                            joinRequestsMap.put(contactData.getUsername(),
                                                    System.currentTimeMillis
                                                            ());
                                        }
                                    });
                                } else {
                                    // A request is still pending, so the row shows the waiting
                                    // indicator and taps do nothing.
                                    friendViewHolder.itemLayout.setVisibility(View.VISIBLE);
                                    friendViewHolder.onlineIndicator.setBackground(ContextCompat
                                            .getDrawable(mContext, R.drawable
                                                    .wait_for_answer_circle_moment_wall));
                                    friendViewHolder.itemLayout.setOnClickListener(null);
                                }
                            }
                        } else {
                            // Not live, so any pending request is dropped and a tap starts going
                            // live with this friend.
                            joinRequestsMap.remove(contactData.getUsername());
                            friendViewHolder.itemLayout.setVisibility(View.VISIBLE);
                            friendViewHolder.liveIndicator.setVisibility(View.GONE);
                            friendViewHolder.onlineIndicator.setBackground(ContextCompat
                                    .getDrawable(mContext, R.drawable.online_circle));
                            friendViewHolder.itemLayout.setOnClickListener(new View
                                    .OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mCallback.onGoLiveWithFriendTapped(contactData
                                            .getUsername());
                                }
                            });
                        }
                    } else {
                        // Offline, so the online indicator is hidden and a tap also goes live with
                        // this friend.
                        friendViewHolder.onlineIndicator.setVisibility(View.GONE);
                        friendViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mCallback.onGoLiveWithFriendTapped(contactData.getUsername());
                            }
                        });
                    }
                }
                break;
            case 0:
                if (onlineFriends.get(position) instanceof String) {
                    // Only the entry "hint" gets the add-friends click handler.
                    if (((String) onlineFriends.get(position)).equals("hint")) {
                        HintViewHolder hintViewHolder = (HintViewHolder) holder;

                        hintViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mCallback.addFriendsTapped();
                            }
                        });
                    }
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        return onlineFriends.size();
    }

    public interface OnOnlineFriendsAdapterInteraction {
        void onJoinPublicMoment(String sessionIds);
        /**
         * Called with the friend's username.
         */
        void onGoLiveWithFriendTapped(String listOfChannels);
        void addFriendsTapped();
        void onRequestToJoin(String username);
    }

    /**
     * Holds the views of friend_item_new, looked up once per holder.
     */
    private class FriendsViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        ImageView avatar;
        TextView displayName;
        TextView liveIndicator;
        View onlineIndicator;

        FriendsViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView
                    .findViewById(R.id.friends_item_layout);
            avatar = (ImageView) itemView.findViewById(R.id.image_view_friend_avatar);
            displayName = (TextView) itemView.findViewById(R.id.text_view_friend_display_name);
            onlineIndicator = itemView.findViewById(R.id.view_is_online);
            liveIndicator = (TextView) itemView.findViewById(R.id.text_view_is_live);
        }
    }

    private class HintViewHolder extends RecyclerView.ViewHolder {

        HintViewHolder(View itemView) {
            super(itemView);
        }
    }
}
