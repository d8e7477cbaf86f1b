/*
 * Holds the title text view of the channels section header; it has no click handling, and its
 * field is filled by the matching ViewBinding class.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

class HistoryAdapter$ChannelsHeaderViewHolder extends RecyclerView.ViewHolder{

    @BindView(R.id.channels_header_title)
    TypefacedTextView channelsHeaderTitle;

    protected HistoryAdapter$ChannelsHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
