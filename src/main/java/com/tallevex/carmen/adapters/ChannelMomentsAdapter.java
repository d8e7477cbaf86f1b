/*
 * Feeds a RecyclerView from a cursor of moments, plus a footer row of invite buttons. For each
 * cursor row, onBindViewHolder reads the sessionId, loads the full MomentData through
 * LRProviderMomentUtils and hands it to MomentViewHolder.render. View type 1 builds a
 * FooterViewHolder, which isFooterViewHolder recognises by class and which onBindFooterViewHolder
 * renders with share intents. Tapping a moment row either posts a join event on EventBus for a
 * live moment, or queues a replay count job and opens the moment's detail screen in
 * StartScreenActivity.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.analytics.TalleVexTracker;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.jobs.UpdateReplayMomentCount;
import com.tallevex.carmen.provider.LRProviderMomentUtils;
import com.tallevex.carmen.rest.VolleySingleton;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.ImageUtils;
import com.tallevex.carmen.utils.LRDateUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.MomentSessionInfo;
import com.tallevex.carmen.utils.ShareHelper;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Locale;

public class ChannelMomentsAdapter extends BaseAbstractRecycleCursorAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = ChannelMomentsAdapter.class.getSimpleName();
    /**
     * Tapping an ended moment casts this to StartScreenActivity, so the adapter must be built with
     * that activity as its context. The footer's invite intents are also started from it.
     */
    private final Context mContext;
    private final ImageUtils mImageUtils;
    private final LayoutInflater mLayoutInflater;
    /**
     * Passed into every invitation the footer builds; only the constructor sets it.
     */
    private String schoolName;

    /**
     * Static nested class, so it reaches the adapter's context and items through mAdapter, which
     * is set before binding.
     */
    public static class MomentViewHolder extends RecyclerView.ViewHolder {
        ChannelMomentsAdapter mAdapter;
        @BindView(R.id.moments_list_item_hearts_count)
        TypefacedTextView momentHeartsCount;
        @BindView(R.id.moments_list_item_layout)
        RelativeLayout momentLayout;
        @BindView(R.id.moments_list_item_host_profile_bt_image)
        ImageView momentOriginatorAvatarView;
        @BindView(R.id.moments_list_item_host_username)
        TypefacedTextView momentOriginatorNameView;
        @BindView(R.id.moments_list_item_pic)
        ImageView momentPicView;
        @BindView(R.id.moment_play_image_layout)
        RelativeLayout momentPlayButtonLayout;
        @BindView(R.id.moments_list_item_status_layout)
        LinearLayout momentStatusLayout;
        @BindView(R.id.moments_list_item_tv_status)
        TypefacedTextView momentStatusView;
        @BindView(R.id.moments_list_item_tag)
        TextView momentTagView;
        @BindView(R.id.moments_list_item_viewer_count)
        TypefacedTextView momentViewerCount;

        public MomentViewHolder(View view, ChannelMomentsAdapter adapter) {
            super(view);
            this.mAdapter = adapter;
            // Runs ChannelMomentsAdapter$MomentViewHolder_ViewBinding, which fills the annotated
            // fields and wires the row tap. The inflated view must contain every listed id.
            ButterKnife.bind(this, view);
        }

        @OnClick({R.id.moments_list_item_layout})
        protected void onItemClick() {
            Log.d(ChannelMomentsAdapter.TAG, "onItemClick at " + getAdapterPosition());
            // The cursor row only supplies the sessionId. The full moment is reloaded from the
            // provider on each tap, so the status used below is the stored one at tap time.
            Cursor cursor = (Cursor) this.mAdapter.getItem(getAdapterPosition());
            MomentData momentData = LRProviderMomentUtils.getMomentBySessionId(this.mAdapter.mContext, cursor.getString(cursor.getColumnIndex("sessionId")));
            TalleVexLocalytics.getInstance().momenItemView(momentData.getMomentStatus().toString());
            TalleVexTracker.getInstance().momenItemView(momentData.getMomentStatus().toString());
            ContactData contactData = new ContactData();
            contactData.setUsername(momentData.getHostUsername());
            // Builds the invitation payload the join event carries. The host is a ContactData with
            // only its username set.
            MomentSessionInfo momentSessionInfo = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(), momentData.getSessionId(), "");
            MomentInvitationInfo momentInfo = new MomentInvitationInfo(momentSessionInfo, contactData, momentData.getMomentTag(), momentData.getTimeStamp().longValue(), momentData.getMomentPicUrl(), momentData.getChannelIdList(), momentData.getChannelName(), 0, false);
            // Only LIVE is joined. Any other status is treated as a replay.
            if (momentData.getMomentStatus() == MomentStatus.LIVE) {
                EventBus.getDefault().post(new MomentsFragmentEvent(LREventType.JOIN_MOMENT_EVENT, momentInfo));
                return;
            }
            // The replay count update goes to the job manager in the background, so opening the
            // detail fragment does not wait for it.
            CarmenApp.getInstance().getJobManager().addJobInBackground(new UpdateReplayMomentCount(momentData.getSessionId()));
            ((StartScreenActivity) this.mAdapter.mContext).showMomentDetailFragment(momentData.getSessionId());
        }

        /**
         * A moment without a host username hides the whole row. Otherwise every view is set, and
         * momentLayout is made VISIBLE again, because a recycled holder may have hidden it.
         */
        protected void render(MomentData moment, ImageUtils imageUtils, Context context) {
            if (moment.getHostUsername() != null) {
                this.momentTagView.setText(moment.getMomentTag());
                String momentOriginatorUsername = moment.getHostUsername();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The app-open counter becomes the Glide signature, so an avatar cached under "3"
                // is fetched again once the counter reads "4". With no stored value the key is
                // "0".
                String url = Integer.toString(prefs.getInt("numberAppOpen", 0));
                GlideApp.with(this.mAdapter.mContext).load(CarmenApp.getProfilePicUrl(momentOriginatorUsername)).signature(new ObjectKey(url)).into(this.momentOriginatorAvatarView);
                // Locale.US fixes how the user_name_text template is formatted, whatever the
                // device locale.
                this.momentOriginatorNameView.setText(String.format(Locale.US, this.mAdapter.mContext.getResources().getString(R.string.user_name_text), new Object[]{momentOriginatorUsername}));
                // A null status, or any status other than LIVE, shows the time elapsed since the
                // moment's timestamp, in 10 sp text on the ended background.
                if (moment.getMomentStatus() == null || moment.getMomentStatus().ordinal() != MomentStatus.LIVE.ordinal()) {
                    this.momentStatusView.setText(LRDateUtils.getElapsedTimeString(moment.getTimeStamp(), Long.valueOf(System.currentTimeMillis())));
                    this.momentStatusView.setTextSize(10.0f);
                    this.momentStatusLayout.setBackground(this.mAdapter.mContext.getResources().getDrawable(R.drawable.ended_moment_status_bg));
                } else {
                    this.momentStatusLayout.setVisibility(View.VISIBLE);
                    this.momentStatusView.setText(this.mAdapter.mContext.getResources().getString(R.string.live_moment));
                    this.momentStatusLayout.setBackground(this.mAdapter.mContext.getResources().getDrawable(R.drawable.live_moment_status_bg));
                }
                // Hearts arrive as a string, are parsed and then reformatted with the default
                // locale's grouping: "12345" shows as 12,345 in an English locale. A non-numeric
                // value throws NumberFormatException.
                this.momentHeartsCount.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(moment.getHeartsCount())));
                this.momentViewerCount.setText(moment.getFinalViewCount());
                // DiskCacheStrategy.DATA keeps only the downloaded source bytes on disk, not
                // resized copies.
                GlideApp.with(this.mAdapter.mContext).load(CarmenApp.getImageUrl(moment.getMomentPicUrl())).diskCacheStrategy(DiskCacheStrategy.DATA).into(this.momentPicView);
                // The play overlay shows only when the video share status is positive and at least
                // one video id exists. Both branches set visibility, so a recycled row never keeps
                // a stale overlay.
                if (moment.getVideosShareStatus() > 0 && moment.getVideoIdsArrayList().size() > 0) {
                    this.momentPlayButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    this.momentPlayButtonLayout.setVisibility(View.GONE);
                }
                this.momentLayout.setVisibility(View.VISIBLE);
                return;
            }
            this.momentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inner class, so it reads mContext and schoolName from the enclosing adapter directly.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tallevex_moments_fb_messenger)
        ImageButton messengerButton;
        @BindView(R.id.invite_friends_ll)
        LinearLayout inviteLayout;
        @BindView(R.id.tallevex_moments_sms)
        ImageButton smsButton;
        @BindView(R.id.tallevex_moments_whats_app)
        ImageButton whatsAppButton;

        public FooterViewHolder(View v, ChannelMomentsAdapter adapter) {
            super(v);
            // The fields come from ChannelMomentsAdapter$FooterViewHolder_ViewBinding, which
            // attaches no listeners; render does that.
            ButterKnife.bind(this, v);
        }

        /**
         * The intents built with 1, 2 and 4 back whatsAppButton, messengerButton and smsButton. A
         * null intent hides its button and clears the listener, so a recycled footer never keeps a
         * listener for an intent that is no longer available.
         */
        protected void render() {
            final Intent whatsAppIntent = ShareHelper.getInstance(ChannelMomentsAdapter.this.mContext).createSocialInvitation(1, ChannelMomentsAdapter.this.schoolName, CarmenApp.loadUsername());
            final Intent messengerAppIntent = ShareHelper.getInstance(ChannelMomentsAdapter.this.mContext).createSocialInvitation(2, ChannelMomentsAdapter.this.schoolName, CarmenApp.loadUsername());
            final Intent smsAppIntent = ShareHelper.getInstance(ChannelMomentsAdapter.this.mContext).createSocialInvitation(4, ChannelMomentsAdapter.this.schoolName, CarmenApp.loadUsername());
            if (whatsAppIntent != null) {
                this.whatsAppButton.setVisibility(View.VISIBLE);
                this.whatsAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event is logged before the activity starts, with the
                        // service name and a fixed screen label.
                        TalleVexLocalytics.getInstance().inviteFriendSent("WhatsApp", "Groups and contacts view");
                        ChannelMomentsAdapter.this.mContext.startActivity(whatsAppIntent);
                    }
                });
            } else {
                this.whatsAppButton.setVisibility(View.GONE);
                this.whatsAppButton.setOnClickListener(null);
            }
            if (messengerAppIntent != null) {
                this.messengerButton.setVisibility(View.VISIBLE);
                this.messengerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalleVexLocalytics.getInstance().inviteFriendSent("facebook", "Groups and contacts view");
                        ChannelMomentsAdapter.this.mContext.startActivity(messengerAppIntent);
                    }
                });
            } else {
                this.messengerButton.setVisibility(View.GONE);
                this.messengerButton.setOnClickListener(null);
            }
            if (smsAppIntent != null) {
                this.smsButton.setVisibility(View.VISIBLE);
                this.smsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalleVexLocalytics.getInstance().inviteFriendSent("SMS", "Groups and contacts view");
                        ChannelMomentsAdapter.this.mContext.startActivity(smsAppIntent);
                    }
                });
                // Returning early skips the hide step below. The three buttons are handled on
                // their own, so any mix of them can be visible.
                return;
            }
            this.smsButton.setVisibility(View.GONE);
            this.smsButton.setOnClickListener(null);
        }
    }

    /**
     * Starts without a cursor. channelName is not stored.
     */
    public ChannelMomentsAdapter(Context mContext, String channelName, String schoolName) {
        super(mContext, null);
        this.mContext = mContext;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        VolleySingleton.getInstance(mContext.getApplicationContext()).getImageLoader();
        this.mImageUtils = new ImageUtils();
        this.schoolName = schoolName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 means the footer; any other value gets a moment row. Passing parent with
        // attachToRoot false gives the view the parent's layout params and leaves adding it to
        // RecyclerView.
        if (viewType == 1) {
            return new FooterViewHolder(this.mLayoutInflater.inflate(R.layout.moments_footer_view, parent, false), this);
        }
        return new MomentViewHolder(this.mLayoutInflater.inflate(R.layout.moments_list_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Each bind reloads the moment from the provider by the row's sessionId. The holder is
        // cast to MomentViewHolder, so footer holders must be routed to onBindFooterViewHolder
        // instead.
        MomentData moment = LRProviderMomentUtils.getMomentBySessionId(this.mContext, cursor.getString(cursor.getColumnIndex("sessionId")));
        ((MomentViewHolder) holder).render(moment, this.mImageUtils, this.mContext);
    }

    /**
     * position is not used: the footer's content depends only on schoolName and the stored
     * username.
     */
    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FooterViewHolder) holder).render();
    }

    /**
     * Tells footers apart by holder class, which matches the view type 1 choice in
     * onCreateViewHolder.
     */
    @Override
    public boolean isFooterViewHolder(RecyclerView.ViewHolder holder) {
        return holder instanceof FooterViewHolder;
    }
}
