/*
 * Shows channel rows from a cursor over the channels content provider in a sticky-header list,
 * splitting them under two headers by the schoolType column. The adapter starts with no cursor.
 * Its filter query provider returns either every channel or those whose name contains the typed
 * text, both sorted by schoolType, then follower count, then name. getView and newView store a
 * ViewHolder in each row view's tag, and bindView reads that tag to fill the row: it ranks the
 * first three rows that have hearts and shows an arrow on the own school's channel. setOwnSchool
 * changes the school used for that check and redraws the list.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.provider.LRProvider;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

import java.text.NumberFormat;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChannelsAdapter extends SimpleCursorAdapter implements StickyListHeadersAdapter {


    /**
     * Matched to TO_FIELDS by position, so channelName pairs with bcs_channel_name, and so on;
     * both arrays must keep the same length and order.
     */
    private static final String[] FROM_COLUMNS = new String[]{
            "channelName",
            "channelOwner",
            "followerCount"
    };
    private static final int[] TO_FIELDS = new int[]{
            R.id.bcs_channel_name,
            R.id.bcs_channel_owner,
            R.id.txt_following,
    };
    private final LayoutInflater mInflater;
    /**
     * School whose id bindView compares with each row's channel id; it may be null, and then no
     * row gets its arrow from that check.
     */
    private SchoolData ownSchool;
    private Context mContext = null;

    public ChannelsAdapter(Context context, final SchoolData ownSchool) {
        // The adapter starts with a null cursor and flag 0, so the base adapter registers no
        // content observer and the list stays empty until a cursor is supplied.
        super(context, R.layout.channel_list_item, null, FROM_COLUMNS, TO_FIELDS, 0);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.ownSchool = ownSchool;

        // The channel name is used as the text for filtering/autocomplete
        setCursorToStringConverter(new CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("channelName"));
            }
        });

        setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor cursor = null;
                // A null or empty constraint returns every channel. Otherwise the text is wrapped
                // in %, so "art" matches any name containing it. The schoolType desc sort keeps
                // rows of one type together, which the sticky headers rely on.
                if (constraint == null || constraint.length() == 0) {
                    cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null, null, null,
                            "schoolType desc, followerCount desc, channelName asc");
                } else {
                    cursor = mContext.getContentResolver().query(LRProvider.LRChannelsContract.CONTENT_URI, null,
                            "channelName like ?", new String[]{"%" + constraint + "%"},
                            "schoolType desc, followerCount desc, channelName asc");
                }
                return cursor;
            }
        });
    }

    /**
     * Redraws the visible rows so the new school's arrow shows at once; passing null is allowed.
     */
    public void setOwnSchool(SchoolData school) {
        this.ownSchool = school;
        notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // getItem moves the adapter's cursor to this position and returns it, so the columns read
        // below belong to that row.
        Cursor cursor = (Cursor) getItem(position);
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.channel_list_section_layout, parent, false);
            holder = new HeaderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Type 2 gets the all-schools title and every other value the explore title, matching the
        // split in getHeaderId.
        int schoolType = cursor.getInt(cursor.getColumnIndex("schoolType"));
        if(schoolType == 2){
            holder.headerTitle.setText(mContext.getResources().getString(R.string.all_schools_channels_title));
        } else {
            holder.headerTitle.setText(mContext.getResources().getString(R.string.explore_channels_title));
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int schoolType = cursor.getInt(cursor.getColumnIndex("schoolType"));
        if(schoolType==2){
            return HeaderId.ALL_SCHOOLS_CHANNELS.ordinal();
        } else {
            return HeaderId.POPULAR_SCHOOLS.ordinal();
        }
    }

    /**
     * Only the ordinals are used as header ids, so reordering these constants swaps ids 0 and 1.
     */
    private enum HeaderId{
        ALL_SCHOOLS_CHANNELS, POPULAR_SCHOOLS;
    }

    static class HeaderViewHolder {
        @BindView(R.id.txt)
        TypefacedTextView headerTitle;

        public HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The base class inflates channel_list_item. The holder goes into the tag so that bindView
        // reaches the row's views without looking them up again.
        final View view = super.newView(context, cursor, parent);

        ViewHolder viewHoder = new ViewHolder(view);
        view.setTag(viewHoder);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never null when it reaches super.getView, so the base class skips newView
        // and only calls bindView. The holder is rebuilt on every call, including for recycled
        // views.
        if (convertView == null) {
            //自定义的layout和TextView
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_list_item, null);
        }
        ViewHolder viewHoder = new ViewHolder(convertView);
        convertView.setTag(viewHoder);

        return super.getView(position, convertView, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag must be the ViewHolder set by newView or getView.
        ViewHolder holder = (ViewHolder) view.getTag();

        // getColumnIndex returns -1 for a missing name, so each column read here must be present
        // in the cursor.
        String channelId = cursor.getString(cursor.getColumnIndex("channelId"));
        String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
        int channelType = cursor.getInt(cursor.getColumnIndex("channelType"));
        int isFeatured = cursor.getInt(cursor.getColumnIndex("featured"));
        int followerCount = cursor.getInt(cursor.getColumnIndex("followerCount"));
        String channelOwner = cursor.getString(cursor.getColumnIndex("channelOwner"));
        int followedStatus = cursor.getInt(cursor.getColumnIndex("followingStatus"));
        long heartsCount = cursor.getLong(cursor.getColumnIndex("heartsCount"));

        // The channel image URL comes from the channel name, and the DATA strategy keeps the
        // fetched original on disk.
        GlideApp.with(mContext).load(CarmenApp.getChannelPicUrl(channelName)).diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.channelImageView);

        holder.setChannelId(channelId);
        holder.channelName.setText(channelName);
        holder.ownerUserName.setText(channelOwner);
        // Hearts use the default locale's grouping, e.g. 12345 shows as "12,345" in an English
        // locale, while the follower count is printed without grouping.
        holder.heartsCount.setText(NumberFormat.getNumberInstance().format(heartsCount));
        // Each bind resets both tags, so a recycled view carries no tag state over from an earlier
        // channel.
        holder.closedChannelImage.setVisibility(View.GONE);
        holder.channelIsFeatured.setVisibility(isFeatured > 0 ? View.VISIBLE : View.GONE);
        holder.followerCount.setText(String.valueOf(followerCount));
        holder.setFollowingStatus(followedStatus);

        GlideApp.with(mContext).load(CarmenApp.getProfilePicUrl(channelOwner)).into(holder.avatar);
        // Records this row's cursor position on the item layout.
        holder.itemLayout.setTag(cursor.getPosition());

        // Ranking follows cursor position, not heartsCount: position 0 shows "1" on gold, 1 shows
        // "2" on silver and 2 shows "3" on bronze, provided hearts are above zero. A top row with
        // no hearts falls to the unranked branch.
        if (cursor.getPosition() < 3 && heartsCount > 0) {
            holder.arrowImageView.setVisibility(View.VISIBLE);
            holder.rankNumberText.setText(String.format(Locale.getDefault(), "%d", cursor.getPosition() + 1));
            switch (cursor.getPosition()) {
                case 0:
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gold));
                    break;
                case 1:
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.silver));
                    break;
                case 2:
                    holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.bronze));
                    break;
            }
            holder.rankLayout.setVisibility(View.VISIBLE);
        } else {
            // Unranked rows go back to white and hide the rank, so a recycled ranked view does not
            // keep its colour or number.
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.rankLayout.setVisibility(View.GONE);
            // getSchoolId must not be null whenever ownSchool is set, since equals is called on
            // it.
            if (ownSchool != null && ownSchool.getSchoolId().equals(holder.channelId)) {
                holder.arrowImageView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowImageView.setVisibility(View.GONE);
                // Outside the own school's row, the whole row view is also set white and its click
                // listener removed.
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                view.setOnClickListener(null);
            }
        }
    }

    /**
     * Holds a channel row's views, bound from the row layout, plus the channel id that bindView
     * uses for the own-school check.
     */
    public class ViewHolder {
        @BindView(R.id.bcs_channel_image)
        ImageView channelImageView;
        @BindView(R.id.bcs_channel_name)
        TypefacedTextView channelName;
        @BindView(R.id.channel_featured_tag)
        TypefacedTextView channelIsFeatured;
        @BindView(R.id.txt_following)
        TypefacedTextView followerCount;
        @BindView(R.id.user_avatar)
        ImageView avatar;
        @BindView(R.id.bcs_channel_owner)
        TypefacedTextView ownerUserName;
        @BindView(R.id.img_closed_tag)
        ImageView closedChannelImage;

        @BindView(R.id.txt_hearts_count)
        TypefacedTextView heartsCount;
        @BindView(R.id.rankLayout)
        RelativeLayout rankLayout;
        @BindView(R.id.txt_ranknumber)
        TypefacedTextView rankNumberText;
        @BindView(R.id.item_layout)
        RelativeLayout itemLayout;
        @BindView(R.id.arrow_image)
        ImageView arrowImageView;

        /**
         * Set from the cursor on each bind, just before bindView compares it with the own school's
         * id.
         */
        private String channelId;

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setFollowingStatus(int followedStatus) {

        }

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
