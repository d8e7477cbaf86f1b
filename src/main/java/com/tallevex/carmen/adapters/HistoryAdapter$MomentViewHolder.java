/*
 * Holds the views of one moment row: a picture, a tag, the originator's avatar and name, a status
 * layout and label, viewer and heart counts, and a play-button layout.
 * HistoryAdapter$MomentViewHolder_ViewBinding fills these fields by id. It also routes taps on the
 * view with id item_view to onItemClick; that view is not stored in any field here.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$MomentViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.moment_pic_view)
    ImageView momentPicView;
    @BindView(R.id.moment_tag_view)
    TextView momentTagView;

    @BindView(R.id.moment_originator_avatar_view)
    NetworkImageView momentOriginatorAvatarView;
    @BindView(R.id.moment_originator_name_view)
    TypefacedTextView momentOriginatorNameView;

    @BindView(R.id.moment_status_layout)
    RelativeLayout momentStatusLayout;
    @BindView(R.id.moment_status_view)
    TypefacedTextView momentStatusView;
    @BindView(R.id.moment_viewer_count)
    TypefacedTextView momentViewerCount;
    @BindView(R.id.moment_hearts_count)
    TypefacedTextView momentHeartsCount;
    @BindView(R.id.play_button_layout)
    RelativeLayout momentPlayButtonLayout;

    @OnClick(R.id.item_view)
    protected void onItemClick(){
        throw null;
    }

    protected HistoryAdapter$MomentViewHolder(View itemView){
        super(itemView);
    }

}
