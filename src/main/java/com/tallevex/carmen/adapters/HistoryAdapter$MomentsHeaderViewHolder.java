/*
 * Holds the title text view of the moments section header; the binding class fills it from the
 * view with id channels_header_title, the same id the channels header uses.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

class HistoryAdapter$MomentsHeaderViewHolder extends RecyclerView.ViewHolder{

    @BindView(R.id.channels_header_title)
    TypefacedTextView momentsHeaderTitle;

    protected HistoryAdapter$MomentsHeaderViewHolder(View itemView) {
        super(itemView);
    }
}
