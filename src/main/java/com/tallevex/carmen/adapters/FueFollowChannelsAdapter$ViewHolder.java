/*
 * Holds the eight views of one channel row: a network-loaded image, the name, status, owner
 * username, follower count, featured label, follow button and a mask layout.
 * FueFollowChannelsAdapter$ViewHolder_ViewBinding fills these fields and clears them in unbind().
 */
package com.tallevex.carmen.adapters;

import android.widget.RelativeLayout;

import butterknife.BindView;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

/**
 * The class and its fields are package-private, which lets the binding class in the same package
 * assign them directly.
 */
class FueFollowChannelsAdapter$ViewHolder {
    @BindView(R.id.channel_image_view)
    NetworkImageView channelImageView;

    @BindView(R.id.channel_name_view)
    TypefacedTextView channelNameView;

    @BindView(R.id.channel_status_view)
    TypefacedTextView channelStatusView;

    @BindView(R.id.channel_owner_username_view)
    TypefacedTextView ownerUsernameView;

    @BindView(R.id.channel_follower_count_view)
    TypefacedTextView followerCountView;

    @BindView(R.id.featured_text_view)
    TypefacedTextView featuredTextView;

    @BindView(R.id.follow_btn)
    TypefacedButton followButton;

    @BindView(R.id.channel_following_mask_view)
    RelativeLayout channelFollowingMaskView;
}
