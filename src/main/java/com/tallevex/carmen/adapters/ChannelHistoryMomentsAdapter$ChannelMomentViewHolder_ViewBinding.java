/*
 * Binds the channel history moment view holder. The constructor fetches each required child of the
 * row view by id, casts it to the field's type and gives the item layout a debounced listener that
 * calls onItemClick. unbind nulls every field and detaches that listener, and it may run only once
 * per binding.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelHistoryMomentsAdapter$ChannelMomentViewHolder_ViewBinding implements Unbinder {
    private ChannelHistoryMomentsAdapter$ChannelMomentViewHolder target;
    /**
     * Kept apart from the holder field so unbind can still remove the click listener after target
     * is cleared.
     */
    private View momentItemLayoutView;

    public ChannelHistoryMomentsAdapter$ChannelMomentViewHolder_ViewBinding(final ChannelHistoryMomentsAdapter$ChannelMomentViewHolder target, View source) {
        this.target = target;
        // Each id is the same number the holder gives in its @BindView annotation. A missing or
        // wrongly typed child makes the lookup throw here, so no field is left null.
        target.momentPicView = Utils.findRequiredViewAsType(source, 2131296564, "field 'momentPicView'", NetworkImageView.class);
        target.momentPlayImage = Utils.findRequiredViewAsType(source, 2131296571, "field 'momentPlayImage'", ImageView.class);
        target.momentTagView = Utils.findRequiredViewAsType(source, 2131296572, "field 'momentTagView'", TypefacedTextView.class);
        target.momentStatusView = Utils.findRequiredViewAsType(source, 2131296567, "field 'momentStatusView'", TypefacedTextView.class);
        target.momentStatusViewLayout = Utils.findRequiredViewAsType(source, 2131296568, "field 'momentStatusViewLayout'", RelativeLayout.class);
        target.momentHeartsCount = Utils.findRequiredViewAsType(source, 2131296557, "field 'momentHeartsCount'", TypefacedTextView.class);
        target.momentViewerCount = Utils.findRequiredViewAsType(source, 2131296573, "field 'momentViewerCount'", TypefacedTextView.class);
        target.momentHostProfilePic = Utils.findRequiredViewAsType(source, 2131296560, "field 'momentHostProfilePic'", ImageView.class);
        target.momentHostUsernameView = Utils.findRequiredViewAsType(source, 2131296562, "field 'momentHostUsernameView'", TypefacedTextView.class);
        // The item layout is fetched once as a View and then cast, so the field and the listener
        // share one instance. The description names both the field and the method for the error
        // message.
        View view = Utils.findRequiredView(source, 2131296566, "field 'momentItemLayout' and method 'onItemClick'");
        target.momentItemLayout = Utils.castView(view, 2131296566, "field 'momentItemLayout'", RelativeLayout.class);
        this.momentItemLayoutView = view;
        // DebouncingOnClickListener filters rapid repeat taps, so a quick double tap reaches
        // onItemClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onItemClick();
            }
        });
    }

    @Override
    public void unbind() {
        ChannelHistoryMomentsAdapter$ChannelMomentViewHolder target = this.target;
        // target also acts as the bound flag. It is cleared before the fields, so a repeated
        // unbind throws instead of touching a released holder.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.momentPicView = null;
        target.momentPlayImage = null;
        target.momentTagView = null;
        target.momentStatusView = null;
        target.momentStatusViewLayout = null;
        target.momentHeartsCount = null;
        target.momentViewerCount = null;
        target.momentHostProfilePic = null;
        target.momentHostUsernameView = null;
        target.momentItemLayout = null;
        this.momentItemLayoutView.setOnClickListener(null);
        this.momentItemLayoutView = null;
    }
}
