/*
 * Lists group members as selectable contact rows and reports which of them are selected. The
 * member list is the caller's own ArrayList, shared through the constructor and getItems and grown
 * by addUsername. Each bind hides the rows of the group owner and of the logged-in user and marks
 * those members selected, so they count as selected once their row has been bound. Other rows
 * toggle selection on tap when editable and post a sticky selection-changed event.
 * getSelectedContacts sorts the selected members and puts the owner first.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.GroupMember;
import com.tallevex.carmen.events.AddGroupFragmentActivityEvent;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.GlideApp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PolymorphicGroupContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private ArrayList<GroupMember> items;
    /**
     * When false, taps on visible rows do nothing, so the selection stays as given.
     */
    private boolean isEditable;
    /**
     * Username of the group owner; its row is hidden in render, and getSelectedContacts moves it
     * to the front.
     */
    private String owner;

    public ArrayList<GroupMember> getItems() {
        return items;
    }

    public PolymorphicGroupContactsAdapter(Context context,
                                           ArrayList<GroupMember> items,
                                           int groupContactsToDisplayKey,
                                           boolean isEditable, String owner) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        this.items = items;
        this.isEditable = isEditable;
        this.owner = owner;
    }

    /**
     * Appends without checking for duplicates and redraws the whole list.
     */
    public void addUsername(GroupMember groupMember) {
        items.add(groupMember);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is not used.
        View v = mLayoutInflater.inflate(R.layout.contact_item, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ((ContactViewHolder)viewHolder).render(getItem(position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public GroupMember getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Collects the members flagged selected, in list order, then sorts them by GroupMember's
     * natural order.
     */
    public ArrayList<GroupMember> getSelectedContacts() {
        final ArrayList<GroupMember> results = new ArrayList<GroupMember>();
        for (GroupMember contact : items) {
            if (contact.isSelected()) {
                results.add(contact);
            }
        }

        // The owner, if selected, is moved to the front of the sorted list
        GroupMember user = new GroupMember();
        user.setUsername(owner);
        Collections.sort(results);

        // contains and indexOf depend on GroupMember.equals matching the probe, which has only the
        // owner's username set; e.g. a sorted list [b, owner, c] becomes [owner, b, c].
        if (results.contains(user)) {
            int x = results.indexOf(user);
            GroupMember m = results.get(x);
            results.remove(x);
            results.add(0, m);
        }

        return results;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.relative_layout_contact_item)
        RelativeLayout contactItemLayout;
        @BindView(R.id.image_view_contact_avatar)
        ImageView avatar;
        @BindView(R.id.text_view_contact_name)
        TextView contactName;
        @BindView(R.id.text_view_contact_sub_name)
        TextView contactSubName;
        @BindView(R.id.image_view_selection_check)
        ImageView selectionCheck;

        public ContactViewHolder(View itemView) {
            super(itemView);
            // ButterKnife.bind fills the @BindView fields through
            // PolymorphicGroupContactsAdapter$ContactViewHolder_ViewBinding.
            ButterKnife.bind(this, itemView);
        }

        protected void render(final GroupMember contact) {
            // Rows for the owner and the logged-in user take the else branch and are hidden.
            if (!(contact.getUsername().equals(owner) || contact.getUsername().equals
                    (CarmenApp.loadUsername()))) {
                contactItemLayout.setVisibility(View.VISIBLE);
                // Background and check mark are set on every bind because a recycled row may still
                // show another member's state.
                if (contact.isSelected()) {
                    selectionCheck.setVisibility(View.VISIBLE);
                    contactItemLayout.setBackground(ContextCompat
                            .getDrawable(mContext, R.color.blue_light_alpha_50));
                } else {
                    selectionCheck.setVisibility(View.GONE);
                    contactItemLayout.setBackground(ContextCompat
                            .getDrawable(mContext, R.color.tallevex__transparent));
                }

                // The title prefers the local contact's screen name, then its name, then the
                // formatted username alone; e.g. an empty screen name and a name of "Sam" give the
                // title "Sam" with the formatted username as subtitle.
                final ContactData contactData = LRProviderUtils.retrieveContactByUsername
                        (mContext, contact.getUsername());

                // With no local record, the member's own name is the title and the formatted
                // username sits beneath it; an empty name leaves only the formatted username.
                if (contactData == null) {
                    String name = contact.getName();
                    String username = contact.getUsername();

                    if (name.length() > 0) {
                        contactName.setText(name);
                        contactSubName.setText(String.format(mContext.getString(R.string.user_name_text), username));
                        contactSubName.setVisibility(View.VISIBLE);
                    } else {
                        contactName.setText(String.format(mContext.getString(R.string.user_name_text), username));
                        contactSubName.setVisibility(View.GONE);
                    }
                } else if (contactData.getScreenName() != null && !contactData.getScreenName().isEmpty()) {
                    contactName.setText(contactData.getScreenName());
                    contactSubName.setText(String.format(Locale.getDefault(),
                            mContext.getString(R.string.user_name_text), contactData.getUsername()));
                    contactSubName.setVisibility(View.VISIBLE);
                } else if (contactData.getName() != null && !contactData.getName().isEmpty()) {
                    contactName.setText(contactData.getName());
                    contactSubName.setText(String.format(Locale.getDefault(),
                            mContext.getString(R.string.user_name_text), contactData.getUsername()));
                    contactSubName.setVisibility(View.VISIBLE);
                } else {
                    contactName.setText(String.format(Locale.getDefault(),
                            mContext.getString(R.string.user_name_text), contactData.getUsername()));
                    contactSubName.setVisibility(View.GONE);
                }

                avatar.setImageDrawable(null);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The app-open count is the Glide signature, so the cached avatar is fetched again
                // after the count changes.
                String string = Integer.toString(preferences.getInt("numberAppOpen", 0));

                GlideApp.with(mContext)
                        .load(CarmenApp.getProfilePicUrl(contact.getUsername()))
                        .signature(new ObjectKey(string))
                        .apply(RequestOptions.circleCropTransform())
                        .into(avatar);

                contactItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isEditable) {
                            if (!contact.isSelected()) {
                                contact.setSelected(true);
                                selectionCheck.setVisibility(View.VISIBLE);
                                contactItemLayout.setBackground(ContextCompat
                                        .getDrawable(mContext, R.color.blue_light_alpha_50));
                            } else {
                                contact.setSelected(false);
                                selectionCheck.setVisibility(View.GONE);
                                contactItemLayout.setBackground(ContextCompat
                                        .getDrawable(mContext, R.color.tallevex__transparent));
                            }

                            // The row was updated directly rather than through notify; the event
                            // tells subscribers that the selection changed, and postSticky keeps
                            // it for subscribers that register later.
                            EventBus.getDefault().postSticky(new AddGroupFragmentActivityEvent
                                    (LREventType.GROUP_CONTACTS_SELECTION_CHANGED, null));
                        }
                    }
                });
            } else {
                // Hidden row: taps are not handled, and the member is forced selected so
                // getSelectedContacts includes the owner and the current user.
                contactItemLayout.setOnClickListener(null);
                contactItemLayout.setVisibility(View.GONE);
                contact.setSelected(true);
            }
        }
    }
}
