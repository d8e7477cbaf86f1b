/*
 * View holder for one moment row in the channel history list. It has ten view fields: picture,
 * play icon, tag, status text and layout, hearts and viewer counts, host picture and username, and
 * the item layout. The matching _ViewBinding class fills them and sends debounced taps on the item
 * layout to onItemClick.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelHistoryMomentsAdapter$ChannelMomentViewHolder extends RecyclerView.ViewHolder {
    @BindView(2131296557)
    TypefacedTextView momentHeartsCount;
    @BindView(2131296560)
    ImageView momentHostProfilePic;
    @BindView(2131296562)
    TypefacedTextView momentHostUsernameView;
    @BindView(2131296566)
    RelativeLayout momentItemLayout;
    @BindView(2131296564)
    NetworkImageView momentPicView;
    @BindView(2131296571)
    ImageView momentPlayImage;
    @BindView(2131296567)
    TypefacedTextView momentStatusView;
    @BindView(2131296568)
    RelativeLayout momentStatusViewLayout;
    @BindView(2131296572)
    TypefacedTextView momentTagView;
    @BindView(2131296573)
    TypefacedTextView momentViewerCount;

    @OnClick({2131296566})
    protected void onItemClick() {
        throw null;
    }

    /**
     * Only hands the row view to RecyclerView; the fields stay null until the binding class is
     * built for this holder.
     */
    protected ChannelHistoryMomentsAdapter$ChannelMomentViewHolder(View itemView) {
        super(itemView);
    }
}
