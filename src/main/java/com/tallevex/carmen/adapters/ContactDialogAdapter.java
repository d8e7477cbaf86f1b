/*
 * Renders contacts for an invite dialog, each with a name, a round avatar and a selection marker,
 * and keeps the selection on the ContactData items themselves. A tap flips the item's flag,
 * redraws the marker, changes InviteFragment's invite count by one and refreshes its invite
 * button. getSelectedContacts later collects the flagged items.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;
import java.util.Locale;

public class ContactDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<ContactData> items;
    private InviteFragment inviteFragment;
    /**
     * An empty value means no contact gets the fixed, untappable selected look.
     */
    private String usernameInvitedDirectGoLive = "";


    public ContactDialogAdapter(Context context, ArrayList<ContactData> items, InviteFragment fragment, String usernameInvitedDirectGoLive) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.items = items;
        this.inviteFragment = fragment;
        this.usernameInvitedDirectGoLive = usernameInvitedDirectGoLive;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.liveringer_item, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ContactViewHolder) holder).render((ContactData) getItem(position), position);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a fresh list in item order on each call. The directly invited contact is included
     * only when its own flag is set, since render does not set it.
     */
    public ArrayList<ContactData> getSelectedContacts() {
        ArrayList<ContactData> selectedContactList = new ArrayList<ContactData>();
        for (ContactData contactData : items) {
            if (contactData.isSelected()) {
                selectedContactList.add(contactData);
            }
        }

        return selectedContactList;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.selection_iv)
        ImageView selectedIv;
        @BindView(R.id.avatar_iv)
        ImageView avatarIv;
        @BindView(R.id.username_tv)
        TextView usernameTv;
        @BindView(R.id.separator_view)
        View separatorView;

        public ContactViewHolder(View v) {
            super(v);
            ButterKnife.bind(this,v);
        }

        /**
         * Changes only the marker's image and background; callers must keep the ContactData flag
         * in step themselves.
         */
        private void setSelected(boolean selected) {
            if (selected) {
                selectedIv.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.icons_chosen));
                selectedIv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.selected_bg));
            } else {
                selectedIv.setImageDrawable(null);
                selectedIv.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.not_selected_bg));
            }
        }

        protected void render(final ContactData contactData, int position) {
            String name = contactData.getName();
            String screenName = contactData.getScreenName();
            String username = contactData.getUsername();
            // Chooses the label in this order: a non-blank name, then a non-blank screen name that
            // does not start with '+', then the username formatted through the user_name_text
            // string.
            if (name != null && name.trim().length() > 0) {
                usernameTv.setText(name);
            } else if (screenName != null && screenName.trim().length() > 0 && !screenName.startsWith("+")) {
                usernameTv.setText(screenName);
            } else if (username != null && username.trim().length() > 0) {
                usernameTv.setText(String.format(Locale.US, mContext.getString(R.string.user_name_text), username));
            }

            // The stored app-open count becomes the Glide cache signature, so a cached avatar is
            // reused until that count changes and is then fetched again. The default profile icon
            // is shown if the load fails.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            int numberAppOpen = preferences.getInt("numberAppOpen", 0);
            String appOpenCount = Integer.toString(numberAppOpen);

            GlideApp.with( mContext )
                    .load(CarmenApp.getProfilePicUrl(username))
                    .apply(RequestOptions.circleCropTransform())
                    .signature(new ObjectKey(appOpenCount))
                    .error(R.drawable.icon_profile_default)
                    .into(avatarIv);

            if (contactData.isSelected()) {
                contactData.setSelected(true);
                setSelected(true);
            } else {
                contactData.setSelected(false);
                setSelected(false);
            }

            // The directly invited contact is always shown as picked and cannot be tapped. Its own
            // flag is left unchanged.
            if (!usernameInvitedDirectGoLive.isEmpty() && usernameInvitedDirectGoLive.equals(contactData.getUsername())){
                itemView.setOnClickListener(null);
                setSelected(true);
            } else {

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap moves the fragment's count by one, up when the contact becomes
                        // selected and down when it is cleared. The fragment then re-evaluates its
                        // invite button.
                        if (!contactData.isSelected()) {
                            contactData.setSelected(true);
                            setSelected(true);
                            inviteFragment.updateInviteCount(true, 1);
                        } else {
                            contactData.setSelected(false);
                            setSelected(false);
                            inviteFragment.updateInviteCount(false, 1);
                        }
                        inviteFragment.toggleInviteButton();
                    }
                });
            }
            // The last row hides its separator so that no line is drawn below the final contact.
            if (getAdapterPosition() == items.size()-1) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }
            // Runs on every bind as well as on every tap, so the button state is refreshed
            // whenever rows are drawn.
            inviteFragment.toggleInviteButton();
        }
    }
}
