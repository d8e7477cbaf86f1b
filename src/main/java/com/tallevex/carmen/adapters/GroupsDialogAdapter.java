/*
 * Lists the user's groups in a picker where each row can be toggled on or off, and keeps an invite
 * screen in step with the selection. Selection state lives on each LRGroupData item in the shared
 * list, not in the adapter, so the getters for selected ids and names read it straight from that
 * list. Each bind sets the name, member count, tick state and separator, then loads the group
 * picture from a local file if one exists, otherwise from a remote URL. Tapping a row flips the
 * item's flag, redraws the tick, and passes the change and member count to the invite fragment.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.utils.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class GroupsDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Stored as the reference passed in; rows read and write each item's selected flag directly in
     * this list.
     */
    private ArrayList<LRGroupData> data;
    private InviteFragment inviteFragment;

    public GroupsDialogAdapter(Context context,
                               ArrayList<LRGroupData> dataArray,
                               InviteFragment inviteFragment) {
        this.mContext = context;
        layoutInflater = LayoutInflater.from(context);
        data = dataArray;
        this.inviteFragment = inviteFragment;
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
        View v = layoutInflater.inflate(R.layout.groups_item, viewGroup, false);
        return new GroupsVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GroupsVH rows.
        final GroupsVH item = (GroupsVH) holder;
        item.render(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class GroupsVH extends RecyclerView.ViewHolder {
        @BindView(R.id.tick_image_view) ImageView selectedIv;
        @BindView(R.id.group_icon) ImageView groupIv;
        @BindView(R.id.group_title) TextView groupNameTv;
        @BindView(R.id.member_count_text_view) TextView memberCountTv;
        @BindView(R.id.separator_view) View separatorView;

        public GroupsVH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Both branches set the background, so a recycled row never keeps the previous group's
         * tick state.
         */
        private void setSelected (boolean isSelected) {
            if (isSelected) {
                selectedIv.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.icons_chosen));
                selectedIv.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.selected_bg));

            } else {
                selectedIv.setImageDrawable(null);
                selectedIv.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        R.drawable.not_selected_bg));
            }
        }

        protected void render(final LRGroupData groupData, int position) {
            groupNameTv.setText(groupData.getName());
            // Formats the count with the default locale, so 12 becomes "12" in most locales.
            memberCountTv.setText(String.format(Locale.getDefault(), "%d",
                    groupData.getMemberCountInt()));
            setSelected(groupData.isSelected());

            // Prefer a locally stored group picture, otherwise fetch it remotely
            File localFile = getGroupPicFile(groupData.getId());
            if (localFile.exists()) {

                // Decodes the whole saved file into a bitmap before handing it to Glide.
                final Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());

                GlideApp.with(mContext)
                        .load(bitmap)
                        .apply(RequestOptions.circleCropTransform())
                        .into(groupIv);

            } else {
                // DATA caches the downloaded source on disk; if the load fails the generic group
                // icon is shown instead.
                GlideApp.with(mContext)
                        .load(CarmenApp.getGroupPicUrl(groupData.getId()))
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.genericgroupicondarkgreen)
                        .into(groupIv);
            }

            // The flag on groupData is flipped before the fragment is told, so later calls to the
            // selected-id getters already see the new state.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (groupData.isSelected()) {
                        groupData.setSelected(false);
                        setSelected(false);
                        // For a group of 5 members, deselecting passes (false, 5) and selecting
                        // passes (true, 5).
                        inviteFragment.updateInviteCount(false, groupData.getMemberCountInt());

                    } else {

                        groupData.getMemberCountInt();
                        groupData.setSelected(true);
                        setSelected(true);
                        inviteFragment.updateInviteCount(true, groupData.getMemberCountInt());
                    }

                    // Runs after the count update in both branches so the button reflects the new
                    // total.
                    inviteFragment.toggleInviteButton();
                }
            });

            // Only the last row hides its separator; for 3 groups that is the row at position 2.
            // Both branches are needed since holders are reused across positions.
            if (getAdapterPosition() == (data.size() - 1)) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For group id "abc" this gives "LR_Group-abc.jpg" inside the app's internal files directory.
     */
    private File getGroupPicFile(String groupId) {

        final String fileName = "LR_Group-" + groupId + ".jpg";

        return new File(mContext.getFilesDir(), fileName);
    }

    /**
     * Returns ids in list order, or an empty list when nothing is selected.
     */
    public @NonNull
    ArrayList<String> getSelectedGroupIDs () {
        ArrayList<String> selectedIds = new ArrayList<>();

        for (LRGroupData lrGroupData : data) {
            if (lrGroupData.isSelected()) {
                selectedIds.add(lrGroupData.getId());
            }
        }

        return selectedIds;
    }

    /**
     * Same walk as getSelectedGroupIDs, collecting names instead, so both lists line up index by
     * index.
     */
    public @NonNull
    ArrayList<String> getSelectedGroupsNames () {
        ArrayList<String> selectedGroupNames = new ArrayList<>();

        for (LRGroupData lrGroupData : data) {
            if (lrGroupData.isSelected()) {
                selectedGroupNames.add(lrGroupData.getName());
            }
        }

        return selectedGroupNames;
    }

    /**
     * Uses the position as the id, so ids follow positions rather than groups if the list changes
     * order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


}
