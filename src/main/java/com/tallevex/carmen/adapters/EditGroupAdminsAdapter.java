/*
 * Lists group members so each one's admin flag can be toggled with a switch, writing the choice
 * straight into the GroupMember objects of the list passed in. A row shows the member's name with
 * the formatted username beneath it, or the username alone when the name is empty. It also shows a
 * round avatar, and the signed-in user's name gets a suffix from the you string. The member whose
 * username equals owner gets an owner badge and no switch; every other row gets a switch and an
 * admin badge that follows it.
 */
package com.tallevex.carmen.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.GroupMember;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;
import com.rey.material.widget.Switch;

import java.util.ArrayList;

public class EditGroupAdminsAdapter extends RecyclerView.Adapter<EditGroupAdminsAdapter.GroupMembersVH>{

    private Context mContext;
    private ArrayList<GroupMember> members;
    private String owner;

    public EditGroupAdminsAdapter(Context context, ArrayList<GroupMember> members, String owner) {
        this.mContext = context;
        this.members = members;
        this.owner = owner;
    }

    @Override
    public GroupMembersVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.contact_item, parent, false);
        return new GroupMembersVH(v);
    }

    @Override
    public void onBindViewHolder(final GroupMembersVH holder, int position) {

        GroupMember member = members.get(position);
        String name = member.getName();
        final String username = member.getUsername();

        // Clears the avatar first so a recycled row does not show the previous member's picture
        // while the new one loads.
        holder.avatar.setImageDrawable(null);

        if (name.length() > 0){
            holder.contactName.setText(name);
            holder.contactSubName.setText(String.format(mContext.getString(R.string.user_name_text), username));
            holder.contactSubName.setVisibility(View.VISIBLE);
        } else {
            holder.contactName.setText(String.format(mContext.getString(R.string.user_name_text), username));
            holder.contactSubName.setVisibility(View.GONE);
        }

        // The app-open count serves as the Glide signature, so an avatar cached earlier is loaded
        // again once that count changes.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int numberAppOpen = preferences.getInt("numberAppOpen", 0);
        String appOpenCount = Integer.toString(numberAppOpen);

        GlideApp.with(mContext)
                .load(CarmenApp.getProfilePicUrl(username))
                .signature(new ObjectKey(appOpenCount))
                .apply(RequestOptions.circleCropTransform())
                .into(holder.avatar);

        if (CarmenApp.loadUsername().equals(username)){
            holder.contactName.append(" (" + mContext.getString(R.string.you) +")");
        }

        // The switch listener is removed as well as hidden, so a recycled owner row cannot change
        // any member's admin flag.
        if (username.equals(owner)){
            holder.owner.setVisibility(View.VISIBLE);
            holder.admin.setVisibility(View.GONE);
            holder.adminSwitch.setOnCheckedChangeListener(null);
            holder.adminSwitch.setVisibility(View.GONE);
        } else {

            holder.owner.setVisibility(View.GONE);

            // isAdmin returns a nullable Boolean; when it is null, neither the switch nor the
            // badge is set.
            if (member.isAdmin() != null){
                holder.adminSwitch.setChecked(member.isAdmin());
                holder.admin.setVisibility(member.isAdmin() ? View.VISIBLE : View.GONE);
            }

            holder.adminSwitch.setVisibility(View.VISIBLE);
            // The listener is attached after setChecked. At change time it finds the member by the
            // holder's current position, updates that GroupMember's admin flag and shows or hides
            // the badge.
            holder.adminSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch view, boolean checked) {
                    holder.admin.setVisibility(checked ? View.VISIBLE : View.GONE);
                    members.get(holder.getAdapterPosition()).setAdmin(checked);
            }});
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    class GroupMembersVH extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TypefacedTextView contactName;
        private TypefacedTextView contactSubName;
        private TypefacedTextView owner;
        private TypefacedTextView admin;
        private Switch adminSwitch;

        @SuppressLint("WrongViewCast")
        GroupMembersVH(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.contact_avatar_iv);
            contactName = (TypefacedTextView) itemView.findViewById(R.id.contact_name_tv);

            owner = (TypefacedTextView) itemView.findViewById(R.id.background_owner);
            admin = (TypefacedTextView) itemView.findViewById(R.id.background_admin);
            adminSwitch = (Switch) itemView.findViewById(R.id.admin_switch);

            contactSubName = (TypefacedTextView) itemView.findViewById(R.id.contact_canonical_tv);
        }
    }

}
