/*
 * Lists phone-book contacts with an invite toggle on each row and keeps the toggled ones in
 * selectedFriends. Each tap updates that set, flips the contact's selected flag and rebinds the
 * row. Once the set holds more than two contacts, every further addition reports the whole set
 * through UnlockSchoolRequestAdapterCallback.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.PhoneBookContactData;
import com.tallevex.carmen.utils.FilterableRecyclerViewAdapter;

import java.util.HashSet;
import java.util.List;

public class UnlockSchoolRequestAdapter extends FilterableRecyclerViewAdapter<PhoneBookContactData> {

    private UnlockSchoolRequestAdapterCallback callback;

    /**
     * Mirrors the contacts whose selected flag is true. It is passed to the callback by reference,
     * so the receiver also sees later toggles.
     */
    private HashSet<PhoneBookContactData> selectedFriends = new HashSet<>();

    public UnlockSchoolRequestAdapter(UnlockSchoolRequestAdapterCallback callback, Context context, List<PhoneBookContactData> items) {
        super(context, items);

        this.callback = callback;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.phonebook_contact_item, parent, false
                )
        );
    }

    /**
     * Binds from the base class's list; the cast holds because onCreateViewHolder creates only
     * ContactViewHolder instances.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ContactViewHolder) holder).render(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface UnlockSchoolRequestAdapterCallback {
        void friendsSelected(HashSet<PhoneBookContactData> selectedFriends);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTv;
        private TextView inviteTv;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.name_tv);
            inviteTv = itemView.findViewById(R.id.invite_tv);
        }

        protected void render(final PhoneBookContactData contactData) {
            // Both branches set visibility, background, colour and text, so a recycled row carries
            // nothing over from its previous contact.
            if (contactData.isSelected()) {
                inviteTv.setVisibility(View.VISIBLE);
                inviteTv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.friend_added_bg));
                inviteTv.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.greenBlue));
                inviteTv.setText(itemView.getContext().getString(R.string.invited));
            } else {
                inviteTv.setVisibility(View.VISIBLE);
                inviteTv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.add_friend_bg));
                inviteTv.setTextColor(Color.WHITE);
                inviteTv.setText(itemView.getContext().getString(R.string.invite_text));
            }

            nameTv.setText(contactData.getName());

            inviteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The set is changed according to the flag before the flag is flipped;
                    // swapping these steps would add deselected contacts and remove selected ones.
                    if (contactData.isSelected()) {
                        removeSelectedFriend(contactData);
                    } else {
                        addSelectedFriend(contactData);
                    }
                    contactData.setSelected(!contactData.isSelected());

                    // Rebinding the row makes render redraw the button for the new flag.
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Only additions report: with A and B chosen nothing is sent, adding C makes the size 3 and
     * sends {A, B, C}, and adding D sends again. Removals never call back.
     */
    private void addSelectedFriend(PhoneBookContactData data) {
        selectedFriends.add(data);
        if (selectedFriends.size() > 2) {
            callback.friendsSelected(selectedFriends);
        }
    }

    private void removeSelectedFriend(PhoneBookContactData data) {
        selectedFriends.remove(data);
    }
}
