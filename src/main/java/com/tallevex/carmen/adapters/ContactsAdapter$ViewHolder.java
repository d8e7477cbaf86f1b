/*
 * Holds the text, selector and avatar views of one contact row, each field tagged with the layout
 * id it is bound from.
 */
package com.tallevex.carmen.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.tallevex.carmen.R;

class ContactsAdapter$ViewHolder {
  @BindView(R.id.contacts_item_name_tv)
  TextView name;

  @BindView(R.id.contacts_item_sub_name_tv)
  TextView subName;

  @BindView(R.id.contacts_item_selector_view)
  RelativeLayout selector;

  @BindView(R.id.contacts_item_avatar_iv)
  ImageView avatar;
}
