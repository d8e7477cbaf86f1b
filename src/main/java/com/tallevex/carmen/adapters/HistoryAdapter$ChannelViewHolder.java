/*
 * Holds the views of one channel row in a RecyclerView: a picture, name, featured text, access
 * label, follower count, a follow button and a nested RecyclerView of moments.
 * HistoryAdapter$ChannelViewHolder_ViewBinding fills these fields by looking each view up by id in
 * the row, and attaches the two click handlers. The fields stay null until that binding runs.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedButton;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$ChannelViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.channel_history_moments_recyclerview)
    RecyclerView channelHistoryMomentsRecyclerView;
    @BindView(R.id.follow_button)
    TypefacedButton channelFollowButton;
    @BindView(R.id.channel_access)
    TypefacedTextView channelAccess;
    @BindView(R.id.channel_featured_text)
    TypefacedTextView channelFeaturedText;
    @BindView(R.id.channel_name)
    TypefacedTextView channelName;
    @BindView(R.id.channel_followers_count)
    TypefacedTextView channelFollowersCount;
    @BindView(R.id.channel_pic)
    ImageView channelPicView;

    @BindView(R.id.item_layout) RelativeLayout channelItemLayout;
    /**
     * Called through the binding's debounced listener when the follow button is tapped.
     */
    @OnClick(R.id.follow_button)
    protected void onChannelFollowButtonClicked(){
        throw null;
    }


    @OnClick(R.id.item_layout)
    protected void onChannelItemClick(){
        throw null;
    }

    protected HistoryAdapter$ChannelViewHolder(View itemView){
        super(itemView);
    }

}
