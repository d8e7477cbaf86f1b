/*
 * Holds the footer row of the channels list: a single text view whose tap is routed to
 * onChannelsFooterClicked. HistoryAdapter$ChannelsFooterViewHolder_ViewBinding fills
 * footerTextView and wires that tap.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$ChannelsFooterViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.footer_tv)
    TypefacedTextView footerTextView;

    @OnClick(R.id.footer_tv)
    public void onChannelsFooterClicked(){
        throw null;
    }

    protected HistoryAdapter$ChannelsFooterViewHolder(View itemView){
        super(itemView);
    }

}
