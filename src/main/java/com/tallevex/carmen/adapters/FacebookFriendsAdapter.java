/*
 * Lists Facebook friends as rows, each with a name, a circular avatar and an Add/Added button.
 * ViewHolder.render decides each row's look from one FacebookContactData. Tapping Add logs an
 * analytics event and queues a FacebookAddUserRequestJob on the app's job manager, which runs it
 * in the background.
 */
package com.tallevex.carmen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.data.FacebookContactData;
import com.tallevex.carmen.jobs.FacebookAddUserRequestJob;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

public class FacebookFriendsAdapter extends RecyclerView.Adapter<FacebookFriendsAdapter.ViewHolder> {

    private static final String TAG = "FacebookFriendsAdapter";
    /**
     * Held by reference; the adapter never changes it, and getItemCount and onBindViewHolder read
     * it directly.
     */
    private ArrayList<FacebookContactData> dataArray;

    public FacebookFriendsAdapter(ArrayList<FacebookContactData> data) {
        this.dataArray = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_friend_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.render(dataArray.get(position));
    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarIv;
        private TextView nameTv;
        private TextView addTv;

        public ViewHolder(View itemView) {
            super(itemView);
            addTv = itemView.findViewById(R.id.add_friend);
            nameTv = itemView.findViewById(R.id.friend_name_tv);
            avatarIv = itemView.findViewById(R.id.friend_image_iv);
        }

        /**
         * Sets every view on each call, because rows are recycled and any view left untouched
         * would still show the previous friend.
         */
        void render(final FacebookContactData contactData) {
            nameTv.setText(contactData.getName());
            // With no Facebook id no load starts, so the avatar is cleared to keep a recycled row
            // from showing the previous friend's avatar.
            if (contactData.getFacebookId() != null && !contactData.getFacebookId().isEmpty()) {
                // Asks for an 80 by 80 profile picture for this id, which Glide then crops to a
                // circle.
                String profilePicUrl = "https://graph.facebook.com/" + contactData.getFacebookId() + "/picture?width=80&height=80";

                // DiskCacheStrategy.DATA keeps only the downloaded original on disk, so later
                // loads redo the circle crop from that cached data.
                GlideApp
                        .with(itemView.getContext())
                        .load(profilePicUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(avatarIv);
            } else {
                GlideApp.with(itemView.getContext()).clear(avatarIv);
                avatarIv.setImageDrawable(null);
            }

            // getRequestStatus() must not be null. An empty status means no request has been sent,
            // so Add is offered; any other value shows Added.
            if (contactData.getRequestStatus().isEmpty()) {
                addTv.setText(itemView.getContext().getString(R.string.add));

                addTv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                addTv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.add_friend_bg));
                // The click changes neither contactData nor this row, so the button shows Add
                // until the data is rebound with a non-empty status.
                addTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(FacebookFriendsAdapter.TAG, "Facebook friend to be added = " + contactData.getFacebookId());
                        TalleVexLocalytics.getInstance().addFriend("Facebook", "Add Friends View");
                        // addJobInBackground queues the job, so the click returns without waiting
                        // for the request.
                        CarmenApp.getInstance().getJobManager().addJobInBackground(new FacebookAddUserRequestJob(contactData.getFacebookId()));
                    }
                });
            } else {
                addTv.setText(itemView.getContext().getString(R.string.added));

                addTv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
                addTv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.added_friend_bg));
                // Removes any listener a recycled row still carries from an earlier Add binding,
                // so tapping Added does nothing.
                addTv.setOnClickListener(null);
            }
        }
    }
}
