/*
 * Lists received friend requests, showing each user's name, screen name and avatar, and queues a
 * background accept or reject job when a row's button is tapped. getView reuses row views through
 * a ViewHolder stored in the view's tag and refreshes the holder's position on every call. The
 * click handlers read that position back through getItemAtPosition to find the user. Avatars are
 * loaded through Glide from a URL the app builds from the username.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.jobs.ReceivedFriendRequestConfirmationJob;
import com.tallevex.carmen.jobs.ReceivedFriendRequestRejectedJob;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import java.util.ArrayList;

public class ReceivedFriendRequestsAdapter extends ArrayAdapter<LRUserData> {
    private static final String TAG = ReceivedFriendRequestsAdapter.class.getSimpleName();
    private int layoutResId;
    private Context mContext;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Log.d(TAG, "Item position = " + position);
        final LRUserData item = getItem(position);
        ViewHolder viewHolder;
        // A new row is inflated only when there is none to recycle. Its holder is stored as the
        // view's tag, so later calls with the same convertView skip the id lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder(convertView, position);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled row must act on the item it now shows
        viewHolder.position = position;

        Log.d(TAG, "username = " + item.getUserName());
        viewHolder.lrUserName.setText(item.getUserName());
        viewHolder.lrUserSubName.setText(item.getScreenName());
        setProfilePicture(viewHolder.lrUserAvatar, item.getUserName());

        return convertView;
    }

    public ReceivedFriendRequestsAdapter(final Context context, final ArrayList<LRUserData> objects) {
        // The layout id goes to the superclass and is also kept in layoutResId, because getView
        // inflates rows itself instead of using the superclass's default row view.
        super(context, R.layout.received_friend_requests_list_item, objects);
        this.layoutResId = R.layout.received_friend_requests_list_item;
        this.mContext = context;
        new ImageHelper();
    }

    public void setProfilePicture(ImageView avatarImageView, String username) {
        // A null or empty username skips loading and leaves the image view as it was.
        if (username != null && !username.isEmpty()) {
            final String profilePicUrl = CarmenApp.getProfilePicUrl(username);
            Glide.with(mContext).load(profilePicUrl).into(avatarImageView);
        }
    }

    public class ViewHolder {
        @BindView(R.id.lr_user_avatar)
        ImageView lrUserAvatar;

        @BindView(R.id.lr_user_name)
        TypefacedTextView lrUserName;

        @BindView(R.id.lr_user_sub_name)
        TypefacedTextView lrUserSubName;

        @BindView(R.id.lr_user_accept_button)
        ImageButton lrUserAcceptButton;

        @BindView(R.id.lr_user_decline_button)
        ImageView lrUserDeclineButton;

        /**
         * This is an index into the adapter's items that getView rewrites whenever the row is
         * reused; the click handlers depend on it being current.
         */
        int position;

        public ViewHolder(final View view, final int pos) {
            this.position = pos;
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.lr_user_accept_button)
        public void OnFriendRequestAcceptButtonClick() {
            // Only the username is passed to the job, which is queued through the app's job
            // manager; the row is not removed from the list here.
            LRUserData userData = getItemAtPosition(position);
            CarmenApp.getInstance().getJobManager().addJobInBackground(new ReceivedFriendRequestConfirmationJob(userData.getUserName()));
        }

        @OnClick(R.id.lr_user_decline_button)
        public void OnFriendRequestDeclineButtonClick() {
            // This is the same position lookup as accept, but it queues the rejection job instead.
            LRUserData userData = getItemAtPosition(position);
            CarmenApp.getInstance().getJobManager().addJobInBackground(new ReceivedFriendRequestRejectedJob(userData.getUserName()));

        }
    }

    public class ImageHelper {
        public ImageHelper() {
        }
    }

    /**
     * Delegates to ArrayAdapter.getItem, which throws for an index outside the list.
     */
    public LRUserData getItemAtPosition(int position) {
        return getItem(position);
    }
}
