/*
 * Holds the title view of a contact list header row, bound from the contact_header_item_title id.
 */
package com.tallevex.carmen.adapters;

import butterknife.BindView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

class ContactsAdapter$HeaderViewHolder {
  @BindView(R.id.contact_header_item_title)
  TypefacedTextView headerTitle;
}
