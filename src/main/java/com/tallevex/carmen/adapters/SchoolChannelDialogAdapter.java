/*
 * Drives the host's channel picker list. Each row shows one LRChannelData with its picture,
 * follower count, grade and busy state, and in host mode a tap picks or unpicks that channel for
 * inviting. Selection lives in the LRChannelData items themselves, so getSelectedChannels and the
 * public-channel checks read it straight from the list. Every selection change is passed to
 * InviteFragment through updateInviteCount with the channel's follower count, then
 * toggleInviteButton runs. Channels whose ids are in schoolIdList count as already publishing and
 * cannot be picked, and channelStatusChange updates a row's busy state from MQTT status messages.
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.ui.InviteFragment;
import com.tallevex.carmen.utils.GlideApp;

import java.util.ArrayList;

public class SchoolChannelDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<LRChannelData> items;
    /**
     * The last toast shown, kept so that the next one can cancel it.
     */
    private Toast toast;
    private InviteFragment inviteFragment;
    /**
     * Rows are clickable, and getSelectedChannels returns anything, only when this is true.
     */
    private boolean isHost;
    /**
     * Ids of channels already being published to; in host mode these rows get the not-selectable
     * look. onBindViewHolder checks it for null before use.
     */
    private ArrayList<String> schoolIdList;
    /**
     * Picks the placeholder and error icon for every row's picture.
     */
    private SchoolData.SchoolGroup schoolGroup;
    /**
     * The first item's name, used to build the picture url of every row.
     */
    private String schoolName;
    /**
     * Grade text shown under every row except the first; it is empty when no own school is stored.
     */
    private String gradeNumber;


    /**
     * items must hold at least one element, because element 0's name is read. Auto-select only
     * happens for a host with autoSelectSchoolClub set and alreadySelected false: it marks the
     * last item selected and adds that item's followers to the invite count right away.
     * getMomentSessionInfo is called on the fragment each time an adapter is built.
     */
    public SchoolChannelDialogAdapter(Context context, ArrayList<LRChannelData> items, InviteFragment inviteFragment, boolean isHost, ArrayList<String> schoolIdList, boolean alreadySelected, boolean autoSelectSchoolClub) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        if (isHost && autoSelectSchoolClub && !alreadySelected) {
            items.get(items.size() - 1).setSelected(true);
            inviteFragment.updateInviteCount(true, items.get(items.size() - 1).getFollowerCountInt());
        }
        this.schoolName = items.get(0).getName();
        this.items = items;
        this.inviteFragment = inviteFragment;
        inviteFragment.getMomentSessionInfo();
        this.schoolIdList = schoolIdList;
        this.isHost = isHost;

        // The own school is stored as JSON under "ownSchool" in the default preferences. Its group
        // and grade text are read only here, so later changes to it show up only in a new adapter.
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Gson gson = new Gson();
        SchoolData ownSchool = gson.fromJson(sprefs.getString("ownSchool", ""), SchoolData.class);

        if (ownSchool != null) {
            this.schoolGroup = ownSchool.getSchoolGroup();
            this.gradeNumber = ownSchool.getGradeString(mContext);
        } else {
            // Without a parsed own school, the rows use the elementary icon and hide the grade.
            this.schoolGroup = SchoolData.SchoolGroup.ELEMENTARY;
            gradeNumber = "";
        }

    }

    /**
     * Matches the message's channel id against the items, ignoring case, and updates only the
     * first match. FREE maps to status 0 and BUSY to 1; any other status keeps the old value, but
     * the session id is copied in every case. Then the whole list is redrawn. A message for an
     * unknown channel changes nothing.
     */
    public void channelStatusChange(MqttProto.ChannelStatusProto channelStatusProto) {
        for (LRChannelData item : items) {
            if (item.getId().equalsIgnoreCase(channelStatusProto.getChannelId())) {
                switch (channelStatusProto.getStatus()) {
                    case FREE: {
                        item.setStatus(0);
                        break;
                    }
                    case BUSY: {
                        item.setStatus(1);
                        break;
                    }
                    default:
                        break;
                }
                item.setSessionId(channelStatusProto.getSessionId());
                notifyDataSetChanged();
                break;
            }
        }

    }

    /**
     * Redraws every row by forwarding to notifyDataSetChanged; its name differs from that method
     * only by the lower-case s.
     */
    public void notifyDatasetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View itemView = mLayoutInflater.inflate(R.layout.own_school_item, parent, false);
        return new ChannelViewHolder(itemView, mContext);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LRChannelData lrChannelData = (LRChannelData) getItem(position);

        // Marks the rows of already-published channels as selected before render. In host mode,
        // render then resets them to unselected with the not-selectable look, so only a non-host
        // sees them as selected.
        if (schoolIdList != null && schoolIdList.contains(lrChannelData.getId())) {
            lrChannelData.setSelected(true);
        }
        ((ChannelViewHolder) holder).render((LRChannelData) getItem(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns Object, so callers cast the result to LRChannelData; a position out of range throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Collects the items currently marked selected, in list order. For a non-host it always
     * returns an empty list, which makes the public-channel checks below find nothing.
     */
    public ArrayList<LRChannelData> getSelectedChannels() {
        ArrayList<LRChannelData> list = new ArrayList<>();
        if (isHost) {
            for (LRChannelData lrChannelData : items) {
                if (lrChannelData.isSelected()) {
                    list.add(lrChannelData);
                }
            }
        }
        return list;
    }

    /**
     * True when any selected channel is public and owned by someone other than the logged-in user,
     * with the owner compared ignoring case. Example: if the picked channels are the user's own
     * public channel and another user's private one, this returns false.
     */
    private boolean isPublicChannelLimitReached() {
        for (LRChannelData lrChannelData : getSelectedChannels()) {
            if (!lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername())
                    && lrChannelData.getAccess() == LRChannelData.ChannelAccess.PUBLIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of a selected public channel owned by someone else that is also in
     * schoolIdList, or an empty string when there is none; the click handler only swaps in that
     * empty case.
     */
    private String getPreviouslySelectedPublicChannelId() {
        for (LRChannelData lrChannelData : getSelectedChannels()) {
            if (schoolIdList.contains(lrChannelData.getId()) && !lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername())
                    && lrChannelData.getAccess() == LRChannelData.ChannelAccess.PUBLIC) {
                return lrChannelData.getId();
            }
        }
        return "";
    }

    /**
     * Changes the data only and returns the deselected channels' follower total, which the caller
     * takes off the invite count. The caller must refresh the rows, for example with
     * notifyDatasetChanged.
     */
    private int deselectCurrentlySelectedPublicChannelIfAny() {
        int followerCount = 0;
        for (LRChannelData lrChannelData : getSelectedChannels()) {
            if (!lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername())
                    && lrChannelData.getAccess() == LRChannelData.ChannelAccess.PUBLIC) {
                lrChannelData.setSelected(false);
                followerCount += lrChannelData.getFollowerCountInt();
            }
        }
        return followerCount;
    }

    /**
     * Inner rather than static, because render reads the adapter's items, schoolIdList and
     * schoolGroup and calls its selection helpers. ButterKnife.bind fills the annotated fields
     * when the holder is built.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_selected)
        ImageView selectedIv;

        @BindView(R.id.iv_school)
        ImageView schoolIv;

        @BindView(R.id.tv_school_name)
        TextView schoolNameTv;

        @BindView(R.id.tv_student_count)
        TextView studentCountTv;

        @BindView(R.id.tv_school_year)
        TextView schoolYearTv;

        @BindView(R.id.separator_view)
        View separatorView;

        @BindView(R.id.tv_status)
        TextView statusTv;

        private Context context;

        public ChannelViewHolder(View itemView, Context context) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.context = context;
        }

        /**
         * Only changes the check mark view; callers set the LRChannelData flag themselves so that
         * the data and the row stay in step.
         */
        private void setSelected(boolean isSelected) {
            if (isSelected) {
                selectedIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icons_chosen));
                selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_bg));
            } else {
                selectedIv.setImageDrawable(null);
                selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.not_selected_bg));
            }
        }

        /**
         * Shows the check mark on the unselected background, the look used for channels that are
         * already being published.
         */
        private void setNotSelectable() {
            selectedIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icons_chosen));
            selectedIv.setBackground(ContextCompat.getDrawable(context, R.drawable.not_selected_bg));
        }

        /**
         * Redraws one row from its data and, in host mode, installs the click handler that makes
         * selection changes. Each branch sets its views in both directions, because rows are
         * reused for other items.
         */
        protected void render(final LRChannelData lrChannelData) {
            int resId;

            String channelName = lrChannelData.getName();
            // A null or blank name leaves the name text and the picture as they were on this
            // reused row.
            if (channelName != null && channelName.trim().length() > 0) {
                schoolNameTv.setText(channelName);
                schoolIv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_school_high));

                // Elementary, elementary-and-middle and middle schools use the elementary icon,
                // high schools the high icon, and any other group the university icon.
                switch (schoolGroup) {
                    case ELEMENTARY:
                    case ELEMENTARY_AND_MIDDLE:
                    case MIDDLE:
                        resId = R.drawable.icon_school_elementary;
                        break;
                    case HIGH:
                        resId = R.drawable.icon_school_high;
                        break;
                    default:
                        resId = R.drawable.icon_school_university;
                        break;
                }

                // DiskCacheStrategy.DATA keeps the downloaded picture data on disk; the chosen
                // icon is shown while loading and on failure.
                GlideApp.with(mContext).load(CarmenApp.getChannelPicUrl(schoolName)).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(resId).error(resId).into(schoolIv);
            }

            // A count of zero or less shows as "0"; otherwise the item's own follower count text
            // is shown.
            if (lrChannelData.getFollowerCountInt() > 0) {
                studentCountTv.setText(lrChannelData.getFollowerCount());
            } else {
                studentCountTv.setText("0");
            }

            // The grade is hidden on the first row and whenever no grade text is known.
            if (getAdapterPosition() == 0 || gradeNumber.isEmpty()) {
                schoolYearTv.setVisibility(View.GONE);
            } else {
                schoolYearTv.setText(gradeNumber);
                schoolYearTv.setVisibility(View.VISIBLE);
            }

            // Status 0 (free) hides the busy label; any other value, such as 1 for busy, shows it.
            if (lrChannelData.getStatus() == 0) {
                statusTv.setVisibility(View.GONE);
            } else {
                statusTv.setVisibility(View.VISIBLE);
            }

            // Each bind of a host row sets a new listener, replacing any earlier one on the reused
            // view.
            if(isHost) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The branches, in order: an already-published channel only shows a toast;
                        // a selected channel is unpicked and its followers are taken off; a
                        // channel owned by someone else, while another owner's public channel is
                        // picked, is swapped in or refused; anything else is picked and its
                        // followers are added. toggleInviteButton runs after every branch.
                        if (!schoolIdList.contains(lrChannelData.getId())) {
                            if (lrChannelData.isSelected() || (!lrChannelData.getOwnerUsername().equalsIgnoreCase(CarmenApp.loadUsername()) && isPublicChannelLimitReached())) {
                                if (lrChannelData.isSelected()) {
                                    lrChannelData.setSelected(false);
                                    setSelected(false);
                                    inviteFragment.updateInviteCount(false, lrChannelData.getFollowerCountInt());
                                } else if (isPublicChannelLimitReached()) {
                                    // With no pre-existing public choice from schoolIdList, the
                                    // current one is swapped for this channel, and the invite
                                    // count follows the swap. The count gets the net change in
                                    // one call: updateInviteCount reads its start value from the
                                    // counter text, which a running count animation has not yet
                                    // changed.
                                    if (getPreviouslySelectedPublicChannelId().isEmpty()) {
                                        // Example: tapping a channel with 120 followers while one
                                        // with 80 is picked gives +40, so updateInviteCount(true,
                                        // 40); if the tapped channel has 50 followers, the change
                                        // is -30 and the call is updateInviteCount(false, 30). The
                                        // deselect must run before this channel is marked
                                        // selected, or its own followers would be subtracted too.
                                        int followerChange = lrChannelData.getFollowerCountInt()
                                                - deselectCurrentlySelectedPublicChannelIfAny();
                                        lrChannelData.setSelected(true);
                                        setSelected(true);
                                        inviteFragment.updateInviteCount(followerChange > 0, Math.abs(followerChange));
                                        // The deselected channel may be in another row, so every
                                        // row is redrawn, not just this one.
                                        notifyDatasetChanged();
                                    } else {
                                        // Cancelling the previous toast stops rapid taps from
                                        // queueing messages.
                                        if (toast != null) {
                                            toast.cancel();
                                        }
                                        toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.already_publishing_text), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            } else {
                                lrChannelData.setSelected(true);
                                setSelected(true);
                                inviteFragment.updateInviteCount(true, lrChannelData.getFollowerCountInt());
                            }
                        } else {
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.already_publishing_text), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        inviteFragment.toggleInviteButton();
                    }
                });

                // Already-published channels are forced to unselected in the data, so
                // getSelectedChannels never returns them.
                if (schoolIdList.contains(lrChannelData.getId())) {
                    setNotSelectable();
                    lrChannelData.setSelected(false);
                } else {
                    if (lrChannelData.isSelected()) {
                        lrChannelData.setSelected(true);
                        setSelected(true);
                    } else {
                        lrChannelData.setSelected(false);
                        setSelected(false);
                    }
                }
            } else {
                // Non-host rows drop any listener left by an earlier bind and only show the
                // current selection.
                itemView.setOnClickListener(null);
                if (lrChannelData.isSelected()) {
                    setSelected(true);
                } else {
                    setSelected(false);
                }
            }

            // The last row has no separator.
            if (getAdapterPosition() == items.size() - 1) {
                separatorView.setVisibility(View.GONE);
            } else {
                separatorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
