/*
 * Fills PhoneBookContactsAdapter$ViewHolder's three view fields from the given source view by id,
 * failing if a view is missing or has the wrong type. unbind nulls those fields and drops the
 * target.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class PhoneBookContactsAdapter$ViewHolder_ViewBinding implements Unbinder {
    private PhoneBookContactsAdapter$ViewHolder target;

    public PhoneBookContactsAdapter$ViewHolder_ViewBinding(PhoneBookContactsAdapter$ViewHolder target, View source) {
        this.target = target;

        target.contactName = Utils.findRequiredViewAsType(source, R.id.text_view_phone_contact_name, "field 'contactName'", TextView.class);
        target.inviteTv = Utils.findRequiredViewAsType(source, R.id.text_view_invite, "field 'inviteTv'", TextView.class);
        target.profilePicIv = Utils.findRequiredViewAsType(source, R.id.image_view_phone_contact_avatar, "field 'profilePicIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        PhoneBookContactsAdapter$ViewHolder target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.contactName = null;
        target.inviteTv = null;
        target.profilePicIv = null;
    }
}
