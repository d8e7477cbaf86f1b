/*
 * Lists school members, each row with an avatar, name, hearts count and a friend button, in the
 * order of the list it is given. Three collections drive each row: the member list, a friends map
 * keyed by username, and a set of usernames with pending friend requests. Each update method keeps
 * the caller's collection itself and redraws every row. The button state for each row is chosen by
 * checking, in order, whether the member is the logged-in user, a friend, or has a pending
 * request.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactAvailability;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.data.SchoolMemberData;
import com.tallevex.carmen.jobs.LRUserAddRequestJob;
import com.tallevex.carmen.utils.GlideApp;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SchoolMembersAdapter extends RecyclerView.Adapter<SchoolMembersAdapter.ViewHolder> {

    private Context mContext;

    private ArrayList<SchoolMemberData> schoolMembers = new ArrayList<>();

    /**
     * Keyed by username; a friend whose status is DUMMY has its row hidden.
     */
    private HashMap<String, ContactData> friends = new HashMap<>();

    /**
     * Usernames with an outstanding friend request; their rows show the added look with no click
     * action.
     */
    private HashSet<String> pendingRequest = new HashSet<>();

    public SchoolMembersAdapter(Context context) {
        mContext = context;
    }

    public void updateSchoolMembers(ArrayList<SchoolMemberData> items) {
        schoolMembers = items;
        notifyDataSetChanged();
    }

    public void updateFriends(HashMap<String, ContactData> items) {
        friends = items;
        notifyDataSetChanged();
    }

    public void updatePendingRequest(HashSet<String> pending) {
        pendingRequest = pending;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.school_student_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        SchoolData ownSchool = gson.fromJson(sprefs.getString("ownSchool", ""), SchoolData.class);
        // The app-open counter from preferences, 0 when absent, becomes the Glide signature, so a
        // cached avatar is reused until the counter changes; for example, a count of 7 keys the
        // image as "7".
        String timeStampForAvatar = Integer.toString(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("numberAppOpen", 0));

        final SchoolMemberData schoolMember = schoolMembers.get(position);

        GlideApp.with(mContext).
                load(CarmenApp.getProfilePicUrl(schoolMember.getUsername())).
                apply(RequestOptions.circleCropTransform()).
                signature(new ObjectKey(timeStampForAvatar)).
                error(R.drawable.icon_profile_default).
                into(holder.avatarIv);

        // The row is made visible first because a DUMMY friend hides it with GONE, and the view
        // may be reused for another member.
        holder.contactView.setVisibility(View.VISIBLE);
        // The logged-in user's own row, matched case-sensitively: it is labelled as you and cannot
        // be clicked.
        if (CarmenApp.loadUsername().equals(schoolMember.getUsername())) {
            holder.addFriendTv.setOnClickListener(null);
            holder.addFriendTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.added_friend_bg));
            holder.addFriendTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            holder.addFriendTv.setText(mContext.getString(R.string.you));
            holder.nameTv.setText(String.format(mContext.getString(R.string.user_name_text), schoolMember.getUsername()));
        } else if (friends.containsKey(schoolMember.getUsername())) {
            ContactData contact = friends.get(schoolMember.getUsername());
            // dummy
            if (contact.getStatus() == ContactAvailability.DUMMY) {
                holder.contactView.setVisibility(View.GONE);
            } else {
                holder.contactView.setVisibility(View.VISIBLE);
                holder.addFriendTv.setOnClickListener(null);
                holder.addFriendTv.setText(mContext.getString(R.string.added));
                holder.addFriendTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.addFriendTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.added_friend_bg));
                holder.nameTv.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text), contact.getUsername()));
            }
        } else {
            holder.nameTv.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text), schoolMember.getUsername()));
            // Members with a request already pending get the added look and no listener, so a
            // second request cannot be sent from this row.
            if (!pendingRequest.contains(schoolMember.getUsername())) {
                holder.addFriendTv.setText(mContext.getString(R.string.add));
                holder.addFriendTv.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                holder.addFriendTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.add_friend_bg));
                // A tap only queues an LRUserAddRequestJob in the background; the button changes
                // only when updatePendingRequest or updateFriends later supplies new data.
                holder.addFriendTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CarmenApp.getInstance().getJobManager().addJobInBackground(new LRUserAddRequestJob(schoolMember.getUsername()));
                    }
                });
            } else {
                holder.addFriendTv.setText(mContext.getString(R.string.added));
                holder.addFriendTv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.addFriendTv.setBackground(ContextCompat.getDrawable(mContext, R.drawable.added_friend_bg));
                holder.addFriendTv.setOnClickListener(null);
            }
        }

        // Hearts use the default locale's number grouping; for example, 12345 shows as "12,345" in
        // an English locale.
        holder.heartsTv.setText(NumberFormat.getNumberInstance().format(schoolMember.getHearts()));
    }

    @Override
    public int getItemCount() {
        return schoolMembers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarIv;
        private TextView nameTv;
        private TextView heartsTv;
        private TextView addFriendTv;
        private View contactView;

        public ViewHolder(View view) {
            super(view);
            avatarIv = view.findViewById(R.id.iv_avatar);
            nameTv = view.findViewById(R.id.tv_name);
            heartsTv = view.findViewById(R.id.tv_hearts);
            addFriendTv = view.findViewById(R.id.tv_add_friend);
            // contactView is the whole item view, so hiding it hides the entire row.
            contactView = view;
        }
    }
}
