/*
 * Holds the footer row of the channel history moments list. Its ImageButton and RelativeLayout
 * fields are filled by the matching _ViewBinding class, which also sends debounced button taps to
 * OnMomentsFooterClicked.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

public class ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder extends RecyclerView.ViewHolder {
    @BindView(2131296533)
    ImageButton footerImageButton;
    @BindView(2131296532)
    RelativeLayout footerView;

    @OnClick({2131296533})
    public void OnMomentsFooterClicked() {
        throw null;
    }

    protected ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder(View itemView) {
        super(itemView);
    }
}
