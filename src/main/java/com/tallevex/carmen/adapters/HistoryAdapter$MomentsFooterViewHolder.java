/*
 * Holds the moments list footer: one text view whose tap is routed to onMomentsFooterClicked.
 * HistoryAdapter$MomentsFooterViewHolder_ViewBinding sets up both the field and the listener.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$MomentsFooterViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.moments_footer_tv)
    TypefacedTextView footerTextView;

    @OnClick(R.id.moments_footer_tv)
    public void onMomentsFooterClicked(){
        throw null;
    }

    protected HistoryAdapter$MomentsFooterViewHolder(View itemView){
        super(itemView);
    }

}
