/*
 * Fills the four view fields of ChannelMomentsAdapter.FooterViewHolder from the footer row:
 * whatsAppButton, messengerButton, smsButton and inviteLayout. unbind clears them. No click
 * listeners are attached here, because FooterViewHolder.render sets them itself.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class ChannelMomentsAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private ChannelMomentsAdapter.FooterViewHolder target;

    public ChannelMomentsAdapter$FooterViewHolder_ViewBinding(ChannelMomentsAdapter.FooterViewHolder target, View source) {
        this.target = target;
        // Each lookup throws if the footer layout lacks the id or holds another view type, so a
        // mismatched layout fails as soon as the holder is created.
        target.whatsAppButton = Utils.findRequiredViewAsType(source, R.id.tallevex_moments_whats_app, "field 'whatsAppButton'", ImageButton.class);
        target.messengerButton = Utils.findRequiredViewAsType(source, R.id.tallevex_moments_fb_messenger, "field 'messengerButton'", ImageButton.class);
        target.smsButton = Utils.findRequiredViewAsType(source, R.id.tallevex_moments_sms, "field 'smsButton'", ImageButton.class);
        target.inviteLayout = Utils.findRequiredViewAsType(source, R.id.invite_friends_ll, "field 'inviteLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        ChannelMomentsAdapter.FooterViewHolder target = this.target;
        // A null target means unbind has already run, so a second call throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.whatsAppButton = null;
        target.messengerButton = null;
        target.smsButton = null;
        target.inviteLayout = null;
    }
}
