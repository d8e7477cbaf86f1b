/*
 * Connects a footer view holder to its views. The constructor finds the layout and the image
 * button under the source view, stores them in the holder's fields and routes debounced button
 * taps to OnMomentsFooterClicked. unbind undoes each of these steps.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder_ViewBinding implements Unbinder {
    private ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder target;
    /**
     * Kept so unbind can still detach the click listener after the holder's own field is nulled.
     */
    private View footerImageButtonView;

    public ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder_ViewBinding(final ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder target, View source) {
        this.target = target;
        target.footerView = Utils.findRequiredViewAsType(source, R.id.list_footer_moment_layout, "field 'footerView'", RelativeLayout.class);
        // Found as a plain View first, so one reference serves both the typed field and the
        // listener.
        View view = Utils.findRequiredView(source, R.id.list_item_moment_footer_bt_image, "field 'footerImageButton' and method 'OnMomentsFooterClicked'");
        target.footerImageButton = Utils.castView(view, R.id.list_item_moment_footer_bt_image, "field 'footerImageButton'", ImageButton.class);
        this.footerImageButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.OnMomentsFooterClicked();
            }
        });
    }

    @Override
    public void unbind() {
        ChannelHistoryMomentsAdapter$ChannelMomentFooterViewHolder target = this.target;
        // A second unbind finds target null and throws, so each binding can be cleared only once.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.footerView = null;
        target.footerImageButton = null;
        this.footerImageButtonView.setOnClickListener(null);
        this.footerImageButtonView = null;
    }
}
