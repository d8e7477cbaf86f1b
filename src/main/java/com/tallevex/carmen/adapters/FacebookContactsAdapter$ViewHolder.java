/*
 * Holds the avatar, name, request-button and requested-marker views of a Facebook contact row; the
 * companion binding class fills these fields and routes request-button clicks to
 * OnAddRequestButtonClick.
 */
package com.tallevex.carmen.adapters;

import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class FacebookContactsAdapter$ViewHolder {
    @BindView(R.id.facebook_avatar_iv)
    ImageView fbAvatarView;
    @BindView(R.id.facebook_contact_name_tv)
    TypefacedTextView fbContactName;
    @BindView(R.id.contact_request_btn)
    ImageButton fbContactRequestButton;
    @BindView(R.id.image_requested)
    ImageView requestedImageView;

    @OnClick(R.id.contact_request_btn)
    public void OnAddRequestButtonClick(){
        throw null;
    }
}
