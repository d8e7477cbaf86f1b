/*
 * Wires a FacebookContactsAdapter$ViewHolder to its row. The constructor looks up each view by id,
 * stores it in the holder's fields and attaches the request-button click, and unbind() reverses
 * both. unbind() may run only once, and a second call throws.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class FacebookContactsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private FacebookContactsAdapter$ViewHolder target;

    private View requestButtonView;

    /**
     * Each lookup throws when source lacks the id or the view has the wrong type, naming the field
     * in the message.
     */
    public FacebookContactsAdapter$ViewHolder_ViewBinding(final FacebookContactsAdapter$ViewHolder target, View source) {
        this.target = target;

        View view;
        target.fbAvatarView = Utils.findRequiredViewAsType(source, R.id.facebook_avatar_iv, "field 'fbAvatarView'", ImageView.class);
        target.fbContactName = Utils.findRequiredViewAsType(source, R.id.facebook_contact_name_tv, "field 'fbContactName'", TypefacedTextView.class);
        view = Utils.findRequiredView(source, R.id.contact_request_btn, "field 'fbContactRequestButton' and method 'OnAddRequestButtonClick'");
        target.fbContactRequestButton = Utils.castView(view, R.id.contact_request_btn, "field 'fbContactRequestButton'", ImageButton.class);
        // Kept so unbind() can still detach the click listener after the holder's field has been
        // nulled.
        requestButtonView = view;
        // DebouncingOnClickListener ignores further clicks until it re-enables itself on the main
        // thread, so a rapid double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnAddRequestButtonClick();
            }
        });
        target.requestedImageView = Utils.findRequiredViewAsType(source, R.id.image_requested, "field 'requestedImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        FacebookContactsAdapter$ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.fbAvatarView = null;
        target.fbContactName = null;
        target.fbContactRequestButton = null;
        target.requestedImageView = null;

        requestButtonView.setOnClickListener(null);
        requestButtonView = null;
    }
}
