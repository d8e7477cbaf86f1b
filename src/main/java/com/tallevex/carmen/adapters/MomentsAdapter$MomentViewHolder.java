/*
 * Holds the nine views of one MomentsAdapter moment row, each found by the layout id named in its
 * @BindView annotation.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.tallevex.carmen.R;

public class MomentsAdapter$MomentViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.shared_with_tv)
    TextView sharedWithTv;
    @BindView(R.id.profile_pic_image)
    ImageView profilePicImage;
    @BindView(R.id.username_tv)
    TextView usernameTv;
    @BindView(R.id.viewers_tv)
    TextView viewersTv;
    @BindView(R.id.hearts_tv)
    TextView heartsTv;
    @BindView(R.id.time_ago_tv)
    TextView timeAgoTv;
    @BindView(R.id.users_linear)
    LinearLayout usersLinear;
    @BindView(R.id.live_tv)
    TextView liveTv;
    @BindView(R.id.join_tv)
    TextView joinTv;

    /**
     * The constructor does not fill the fields; MomentsAdapter$MomentViewHolder_ViewBinding sets
     * them when it is built with this holder and its row view.
     */
    protected MomentsAdapter$MomentViewHolder(View itemView) {
        super(itemView);
    }
}
