/*
 * Shows the members of a group as rows. Each row has an avatar, a display name, an owner or admin
 * tag and, when editing, a remove button. A row takes its name from the locally stored contact for
 * that username when there is one, and otherwise from the GroupMember itself. The adapter works on
 * the caller's list object directly, so removals from the row button and the clear() in updateData
 * change that same list, which getGroupMembers hands back. Each removal posts a sticky
 * group-selection-changed event so other screens can react to the new member list.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import java.util.Locale;

public class EditGroupContactsAdapter extends RecyclerView.Adapter<EditGroupContactsAdapter.GroupMembersVH> {

    private ArrayList<GroupMember> items;
    /**
     * When false, no row shows a remove button.
     */
    private boolean isEditable;
    /**
     * Username of the group's owner; that member gets the owner tag and never gets a remove
     * button.
     */
    private String owner;
    private Context mContext;

    public EditGroupContactsAdapter(Context context, ArrayList<GroupMember> groupMembers, boolean isEditable, String owner){
        this.mContext = context;
        this.items = groupMembers;
        this.isEditable = isEditable;
        this.owner = owner;
    }

    @Override
    public GroupMembersVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.contact_item, parent, false);
        return new GroupMembersVH(v);
    }

    @Override
    public void onBindViewHolder(final GroupMembersVH holder, int position) {

        GroupMember groupMember = items.get(position);

        // Looks the member up among stored contacts by username; null means there is no stored
        // contact, so the fallback below uses the GroupMember's own name.
        ContactData contactData = LRProviderUtils.retrieveContactByUsername(mContext, groupMember.getUsername());

        if (contactData == null) {
            String name = groupMember.getName();
            String userName = groupMember.getUsername();
            // getName() must not be null here. With a name, the name is the title and the username
            // goes in the sub-line. With an empty name, e.g. "" for user "abc", the title is the
            // formatted username for "abc" and the sub-line is hidden.
            if (name.length() > 0) {
                holder.contactName.setText(name);
                holder.contactSubName.setText(String.format(mContext.getString(R.string.user_name_text),userName));
                holder.contactSubName.setVisibility(View.VISIBLE);
            } else {
                holder.contactName.setText(String.format(mContext.getString(R.string.user_name_text),userName));
                holder.contactSubName.setVisibility(View.GONE);
            }
        } else {
            // The title is the screen name first, then the name, then the formatted username; the
            // sub-line shows the username only when a name took the title.
            if (contactData.getScreenName()!=null && !contactData.getScreenName().isEmpty()) {
                holder.contactName.setText(contactData.getScreenName());
                holder.contactSubName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text),contactData.getUsername()));
                holder.contactSubName.setVisibility(View.VISIBLE);
            } else {
                if (contactData.getName()!=null && !contactData.getName().isEmpty()) {
                    holder.contactName.setText(contactData.getName());
                    holder.contactSubName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text),contactData.getUsername()));
                    holder.contactSubName.setVisibility(View.VISIBLE);
                } else {
                    holder.contactName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text),contactData.getUsername()));
                    holder.contactSubName.setVisibility(View.GONE);
                }
            }

        }

        // the avatar's cache signature changes with the app launch count
        holder.avatar.setImageDrawable(null);
        // getInt defaults to 0 when no launch count was stored, which gives the signature "0".
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String numberOfAppLaunch = Integer.toString(sharedPrefs.getInt("numberAppOpen", 0));

        GlideApp
                .with(mContext)
                .load(CarmenApp.getProfilePicUrl(groupMember.getUsername()))
                .signature(new ObjectKey(numberOfAppLaunch))
                .apply(RequestOptions.circleCropTransform())
                .into(holder.avatar);

        // Appended after the title has been set above; done any earlier, the setText calls would
        // overwrite it.
        if (CarmenApp.loadUsername().equals(groupMember.getUsername())) {
            holder.contactName.append(" ("+mContext.getString(R.string.you)+")");
        }

        if (groupMember.getUsername().equals(owner)) {
            holder.owner.setVisibility(View.VISIBLE);
            holder.admin.setVisibility(View.GONE);
        } else {
            holder.owner.setVisibility(View.GONE);
            // isAdmin() returns a nullable Boolean, so it is unboxed only after this check.
            if (groupMember.isAdmin()!=null) {
                holder.admin.setVisibility(groupMember.isAdmin() ? View.VISIBLE : View.GONE);
            }
        }

        if (isEditable) {
            // The owner and the signed-in user get no remove button, even in edit mode.
            if(!groupMember.getUsername().equals(owner)&&!CarmenApp.loadUsername().equals(groupMember.getUsername())) {
                holder.removeContact.setVisibility(View.VISIBLE);
                holder.removeContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the holder's current position rather than the bind-time one, since
                        // earlier removals shift the rows; NO_POSITION means the row is leaving
                        // the list, so the click is ignored.
                        int adapterPosition = holder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Clears the member's selected flag before dropping it, so the removed
                        // member object no longer reports as selected wherever else it is held.
                        items.get(adapterPosition).setSelected(false);
                        items.remove(adapterPosition);
                        notifyDataSetChanged();

                        // Posted sticky so a subscriber that registers later still receives the
                        // latest change; the event carries no payload.
                        EventBus.getDefault().postSticky(new AddGroupFragmentActivityEvent(LREventType.GROUP_CONTACTS_SELECTION_CHANGED, null));
                    }
                });

            } else {
                holder.removeContact.setVisibility(View.GONE);
            }
        } else {
            holder.removeContact.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the old list in place before switching to the new one, so anything else holding the
     * old list sees it empty.
     */
    public void updateData(ArrayList<GroupMember> groupMembers) {
        items.clear();

        items = groupMembers;
        notifyDataSetChanged();
    }

    public class GroupMembersVH extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView contactName;
        private ImageView removeContact;
        private TextView owner;
        private TextView admin;
        private TextView contactSubName;

        public GroupMembersVH(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.contact_avatar_iv);
            contactName = itemView.findViewById(R.id.contact_name_tv);
            removeContact = itemView.findViewById(R.id.remove_contact_iv);
            owner = itemView.findViewById(R.id.owner_tag_tv);
            admin = itemView.findViewById(R.id.admin_tag_tv);
            contactSubName = itemView.findViewById(R.id.contact_sub_name_tv);
        }
    }

    /**
     * Returns the live list, including removals made through the rows, not a copy.
     */
    public ArrayList<GroupMember> getGroupMembers() {
        return this.items;
    }
}
