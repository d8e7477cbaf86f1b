/*
 * Shows a list of channels in a RecyclerView and tracks which of them are selected. Each row is
 * filled by AllSchoolsViewHolder.render, which shows name, follower count, status and a picture.
 * For channels not in schoolIdList, render also adds or removes the channel from selectedItems
 * based on its selected flag and notifies the callback. Channels in schoolIdList are drawn as
 * chosen but kept out of selectedItems, and a tap on them only shows a toast. channelStatusChange
 * and selectPremiumChannel change the shared LRChannelData items, which the next bind reflects.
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;

public class AllSchoolsAdapter extends RecyclerView.Adapter<AllSchoolsAdapter.AllSchoolsViewHolder> {
    private static final String TAG = AllSchoolsAdapter.class.getSimpleName();
    /**
     * Last toast shown by a non-selectable row, kept so that a new tap can cancel it before
     * showing another.
     */
    Toast mToast;
    private Context context;
    private ArrayList<LRChannelData> items;
    /**
     * Filled and emptied by render as rows are bound, so it reflects the selected flag only of
     * items whose rows have been rendered; returned as is by getSelectedChannels.
     */
    private HashSet<LRChannelData> selectedItems;
    /**
     * Read once in the constructor; chooses the default picture for rows whose channel type is not
     * 4.
     */
    private SchoolData.SchoolGroup schoolGroup;
    private OnAllSchoolAdapterInteraction mCallback;
    /**
     * Ids of channels drawn as not selectable; compared with LRChannelData.getId in render.
     */
    private ArrayList<String> schoolIdList;

    /**
     * Implemented by the fragment passed to the constructor; selection changes and taps on
     * selectable rows are reported through it.
     */
    public interface OnAllSchoolAdapterInteraction {
        public void onAllSchoolSelectionChange();
        public void onAllSchoolsChannelTapped(LRChannelData channel);
    }
    public AllSchoolsAdapter(Context context, ArrayList<LRChannelData> lrcd, InviteFragment f, ArrayList<String> schoolIds) {
        this.context = context;
        this.items = lrcd;
        this.schoolIdList = schoolIds;
        this.selectedItems = new HashSet<>();

        // The fragment must implement OnAllSchoolAdapterInteraction; a failed cast is rethrown
        // with a clearer message.
        try {
            mCallback = (OnAllSchoolAdapterInteraction) f;
        } catch (ClassCastException e) {
            throw new ClassCastException("contactsDialogFragment must implement OnAllSchoolAdapterInteraction");
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        // The own school is stored as Gson JSON under "ownSchool"; when nothing parses to a
        // SchoolData, ELEMENTARY is used, which picks the elementary icon in render.
        String json = sp.getString("ownSchool", "");
        SchoolData schoolData = gson.fromJson(json, SchoolData.class);
        if(schoolData != null)
            this.schoolGroup = schoolData.getSchoolGroup();
        else
            this.schoolGroup = SchoolData.SchoolGroup.ELEMENTARY;
    }

    /**
     * Marks the first item with the same id as selected. No notify is issued, so the row shows it
     * when next bound, and render then adds it to selectedItems.
     */
    public void selectPremiumChannel(LRChannelData lrChannel){
        for (LRChannelData item : items) {
            if(item.getId().equals(lrChannel.getId())){
                item.setSelected(true);
                break;
            }
        }
    }
    /**
     * Applies a status update to the first item whose id matches ignoring case: BUSY sets status 1
     * and FREE sets 0, which render uses to show or hide statusTv; any other status leaves status
     * unchanged. The session id is copied on every match, then the whole list is redrawn.
     */
    public void channelStatusChange(MqttProto.ChannelStatusProto channelStatusProto){
        for (LRChannelData c : items){
            if(c.getId().equalsIgnoreCase(channelStatusProto.getChannelId())){
                switch (channelStatusProto.getStatus()){
                    case BUSY:
                        c.setStatus(1);
                        break;
                    case FREE:
                        c.setStatus(0);
                        break;
                }
                c.setSessionId(channelStatusProto.getSessionId());
                notifyDataSetChanged();
                break;
            }
        }
    }
    @Override
    public AllSchoolsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.all_schools_country_item, parent, false);
        return new AllSchoolsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AllSchoolsViewHolder holder, int position) {
        LRChannelData lrChannelData = items.get(position);

        holder.render(lrChannelData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the adapter's own set, so later binds change what the caller holds.
     */
    public HashSet<LRChannelData> getSelectedChannels() {
        return selectedItems;
    }

    protected class AllSchoolsViewHolder extends RecyclerView.ViewHolder{
        private ImageView schoolIv;
        private ImageView selectedIv;
        private TextView schoolNameTv;
        private TextView studentCountTv;
        private View separatorView;
        private TextView gameOfDaySubtitleTv;
        private TextView statusTv;

        public AllSchoolsViewHolder(View itemView) {
            super(itemView);
            this.selectedIv= (ImageView) itemView.findViewById(R.id.selected_iv);
            this.schoolIv = (ImageView) itemView.findViewById(R.id.school_iv);
            this.schoolNameTv = (TextView) itemView.findViewById(R.id.school_name_tv);
            this.studentCountTv = (TextView) itemView.findViewById(R.id.students_count_tv);
            this.separatorView = itemView.findViewById(R.id.separator);
            this.gameOfDaySubtitleTv = (TextView) itemView.findViewById(R.id.game_of_day_subtitle_tv);
            this.statusTv = (TextView) itemView.findViewById(R.id.status_tv);
        }

        /**
         * Selected rows show the chosen icon on the selected background; unselected rows clear the
         * icon and use the not-selected background.
         */
        private void setSelected(boolean selected){
            if(selected){
                this.selectedIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icons_chosen));
                this.selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_bg));
            }else {
                this.selectedIv.setImageDrawable(null);
                this.selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.not_selected_bg));
            }
        }

        /**
         * Chosen icon on the not-selected background, used for channels in schoolIdList.
         */
        private void setNotSelectable() {
            this.selectedIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icons_chosen));
            this.selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.not_selected_bg));
        }

        protected void render(final LRChannelData lrChannelData) {
            schoolNameTv.setText(lrChannelData.getName());
            // Follower count is shown only when positive; for example 0 hides the view.
            if(lrChannelData.getFollowerCountInt() > 0){
                studentCountTv.setText(lrChannelData.getFollowerCount());
                studentCountTv.setVisibility(View.VISIBLE);
            } else
                studentCountTv.setVisibility(View.GONE);
            // Channel type 4 shows the game-of-day subtitle here and gets the games icon below.
            if(lrChannelData.getChannelType() == 4) {
                gameOfDaySubtitleTv.setVisibility(View.VISIBLE);
            }else {
                gameOfDaySubtitleTv.setVisibility(View.GONE);
            }

            // Status 0, set for FREE in channelStatusChange, hides the status label; any other
            // value shows it.
            if(lrChannelData.getStatus() == 0) {
                statusTv.setVisibility(View.GONE);
            }else{
                statusTv.setVisibility(View.VISIBLE);
            }
            int defaultPicResId;
            if (lrChannelData.getChannelType() == 4) {
                defaultPicResId = R.drawable.icon_games_green;
            } else {
                // ELEMENTARY, MIDDLE and ELEMENTARY_AND_MIDDLE share the elementary icon, HIGH
                // gets the high-school icon and every other group the university icon.
                switch (schoolGroup) {
                    case ELEMENTARY:
                    case MIDDLE:
                    case ELEMENTARY_AND_MIDDLE:
                        defaultPicResId = R.drawable.icon_school_elementary;
                        break;
                    case HIGH:
                        defaultPicResId = R.drawable.icon_school_high;
                        break;
                    default:
                        defaultPicResId = R.drawable.icon_school_university;
                        break;
                }
            }
            // The picture URL is built from the channel name; the default icon is shown while
            // loading and when loading fails.
            GlideApp.with(context)
                    .load(CarmenApp.getChannelPicUrl(lrChannelData.getName()))
                    .placeholder(defaultPicResId)
                    .error(defaultPicResId)
                    .into(schoolIv);
            // A new click listener is set on each bind because the holder is reused for other
            // channels.
            if(!schoolIdList.contains(lrChannelData.getId())) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Buy button tapped");
                        mCallback.onAllSchoolsChannelTapped(lrChannelData);
                    }
                });
                // Syncs selectedItems with the item's flag and notifies the callback on every bind
                // of a selectable row, even when nothing changed.
                if (!lrChannelData.isSelected()) {
                    setSelected(false);
                    selectedItems.remove(lrChannelData);
                    mCallback.onAllSchoolSelectionChange();
                } else {
                    setSelected(true);
                    selectedItems.add(lrChannelData);
                    mCallback.onAllSchoolSelectionChange();
                }
            }else{
                // Channels in schoolIdList are forced to selected but removed from selectedItems,
                // so getSelectedChannels does not return them after this bind.
                setNotSelectable();
                lrChannelData.setSelected(true);
                selectedItems.remove(lrChannelData);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling the previous toast keeps repeated taps from queueing several
                        // long toasts.
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(context,
                                context.getResources().getString(R.string.already_publishing_text),
                                Toast.LENGTH_LONG);
                        mToast.show();
                    }
                });
            }
            // The last row hides its separator; getAdapterPosition gives the bound position here.
            if(getAdapterPosition() == items.size() - 1){
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }

        }
    }
}
