/*
 * Binds ChannelMomentsAdapter.MomentViewHolder to a moment row. The constructor resolves ten
 * required children by R.id into the holder's fields and makes the row layout clickable through a
 * debounced listener that calls onItemClick. unbind nulls the fields and detaches the listener,
 * and it may run only once.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class ChannelMomentsAdapter$MomentViewHolder_ViewBinding implements Unbinder {
    private ChannelMomentsAdapter.MomentViewHolder target;
    /**
     * A separate reference to the clickable row, so unbind can remove its listener after
     * momentLayout is nulled.
     */
    private View momentLayoutView;

    public ChannelMomentsAdapter$MomentViewHolder_ViewBinding(final ChannelMomentsAdapter.MomentViewHolder target, View source) {
        this.target = target;
        // The types must match both the holder's declarations and the layout: momentTagView is a
        // plain TextView and momentStatusLayout is a LinearLayout. Changing either one in the
        // layout or the holder needs the same change here.
        target.momentPicView = Utils.findRequiredViewAsType(source, R.id.moments_list_item_pic, "field 'momentPicView'", ImageView.class);
        target.momentTagView = Utils.findRequiredViewAsType(source, R.id.moments_list_item_tag, "field 'momentTagView'", TextView.class);
        target.momentOriginatorAvatarView = Utils.findRequiredViewAsType(source, R.id.moments_list_item_host_profile_bt_image, "field 'momentOriginatorAvatarView'", ImageView.class);
        target.momentOriginatorNameView = Utils.findRequiredViewAsType(source, R.id.moments_list_item_host_username, "field 'momentOriginatorNameView'", TypefacedTextView.class);
        target.momentStatusLayout = Utils.findRequiredViewAsType(source, R.id.moments_list_item_status_layout, "field 'momentStatusLayout'", LinearLayout.class);
        target.momentPlayButtonLayout = Utils.findRequiredViewAsType(source, R.id.moment_play_image_layout, "field 'momentPlayButtonLayout'", RelativeLayout.class);
        target.momentStatusView = Utils.findRequiredViewAsType(source, R.id.moments_list_item_tv_status, "field 'momentStatusView'", TypefacedTextView.class);
        target.momentViewerCount = Utils.findRequiredViewAsType(source, R.id.moments_list_item_viewer_count, "field 'momentViewerCount'", TypefacedTextView.class);
        target.momentHeartsCount = Utils.findRequiredViewAsType(source, R.id.moments_list_item_hearts_count, "field 'momentHeartsCount'", TypefacedTextView.class);
        // The row layout is both a field and the click target. It is fetched once as a View and
        // then cast, so the field and the listener share one instance.
        View view = Utils.findRequiredView(source, R.id.moments_list_item_layout, "field 'momentLayout' and method 'onItemClick'");
        target.momentLayout = Utils.castView(view, R.id.moments_list_item_layout, "field 'momentLayout'", RelativeLayout.class);
        this.momentLayoutView = view;
        // Filters rapid repeat taps, so one quick double tap does not run onItemClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onItemClick();
            }
        });
    }

    @Override
    public void unbind() {
        ChannelMomentsAdapter.MomentViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.momentPicView = null;
        target.momentTagView = null;
        target.momentOriginatorAvatarView = null;
        target.momentOriginatorNameView = null;
        target.momentStatusLayout = null;
        target.momentPlayButtonLayout = null;
        target.momentStatusView = null;
        target.momentViewerCount = null;
        target.momentHeartsCount = null;
        target.momentLayout = null;
        // Removing the listener drops the anonymous class's hold on target, so the row view no
        // longer keeps the holder reachable.
        this.momentLayoutView.setOnClickListener(null);
        this.momentLayoutView = null;
    }
}
