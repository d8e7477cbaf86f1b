/*
 * Lists blocked users in an ArrayAdapter, one blocked_users_list_item row per LRUserData, showing
 * user name, screen name and a profile picture. Rows are reused through a ViewHolder stored as the
 * view's tag, and its position field is refreshed on every getView so that the unblock click acts
 * on the row's current user. Tapping unblock queues a BlockOrUnBlockUserRequestJob for that user's
 * name.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRUserData;
import com.tallevex.carmen.jobs.BlockOrUnBlockUserRequestJob;
import com.tallevex.carmen.utils.ImageUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import java.util.ArrayList;
import java.util.Locale;

public class BlockedUsersAdapter extends ArrayAdapter<LRUserData> {

    private static final String TAG = ReceivedFriendRequestsAdapter.class.getSimpleName();

    private int layoutResId;
    private Context mContext;
    private ImageUtils mImageUtils;

    public BlockedUsersAdapter(Context context, ArrayList<LRUserData> lrUserDatas) {
        super(context, R.layout.blocked_users_list_item, lrUserDatas);
        layoutResId = R.layout.blocked_users_list_item;
        mContext = context;
        mImageUtils = new ImageUtils();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d(TAG, "Item position = " + position);

        LRUserData lrUserData = getItem(position);
        ViewHolder viewHolder;

        // A new row is inflated and bound only when no view is recycled; otherwise the holder
        // saved in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder(convertView, position);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Reset because a recycled holder still carries the position it was created with or last
        // shown at.
        viewHolder.position = position;
        Log.d(TAG, "username = " + lrUserData.getUserName());
        // The user name is formatted into the user_name_text string using the US locale.
        viewHolder.blockedUserUserName.setText(String.format(Locale.US, mContext.getResources().getString(R.string.user_name_text), lrUserData.getUserName()));

        viewHolder.lrUserScreenName.setText(lrUserData.getScreenName());

        // The avatar URL is derived from the user name.
        mImageUtils.getVolleyImage(mContext,viewHolder.blockedUserAvatar,true, CarmenApp.getProfilePicUrl(lrUserData.getUserName()));

        return convertView;
    }

    public class ViewHolder {

        @BindView(R.id.blocked_user_avatar)
        NetworkImageView blockedUserAvatar;

        @BindView(R.id.blocked_user_user_name)
        TypefacedTextView blockedUserUserName;

        @BindView(R.id.lr_user_screen_name)
        TypefacedTextView lrUserScreenName;

        @BindView(R.id.unblock_user_text_view)
        TypefacedTextView unBlockUserTextView;

        int position;

        public ViewHolder(View view, int position) {
            this.position = position;
            ButterKnife.bind(this, view);
        }

        /**
         * Looks up the user at the holder's current position and queues the job through
         * addJobInBackground with that user's name and "1" as arguments.
         */
        @OnClick(R.id.unblock_user_text_view)
        public void OnUnBlockUserButtonClick() {
            LRUserData lrUserData = getItemAtPosition(position);

            CarmenApp.getInstance().getJobManager().addJobInBackground(new BlockOrUnBlockUserRequestJob(lrUserData.getUserName(), "1"));
        }
    }

    public LRUserData getItemAtPosition(int position) {
        return getItem(position);
    }
}
