/*
 * Holds a phone-contact row's name, invite label and avatar views, which ButterKnife fills by id
 * through the matching binding class.
 */
package com.tallevex.carmen.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.tallevex.carmen.R;

public class PhoneBookContactsAdapter$ViewHolder {
    @BindView(R.id.text_view_phone_contact_name) TextView contactName;
    @BindView(R.id.text_view_invite) TextView inviteTv;
    @BindView(R.id.image_view_phone_contact_avatar) ImageView profilePicIv;
}
