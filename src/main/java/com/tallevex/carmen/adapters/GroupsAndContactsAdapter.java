/*
 * Feeds a sticky-header list with a mixed list of group and contact entries. The class of the item
 * at each position decides its section: LRGroupData items fall under the groups header, whose tap
 * opens group creation, and other items under the contacts header. getView inflates a fresh row on
 * every call and fills it through a ButterKnife holder, and three marker strings in a contact's
 * phone number turn that row into a permission hint, a hidden row or a school invite row. Taps go
 * back through the callback interface or start AddGroupFragmentActivity, while the blocked-user
 * list and contacts flag are read during rendering.
 */
package com.tallevex.carmen.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.analytics.TalleVexLocalytics;
import com.tallevex.carmen.app.AddGroupFragmentActivity;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.StartScreenActivityEvent;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.LRDateUtils;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.ShareHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@SuppressWarnings("deprecation")
public class GroupsAndContactsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final static String TAG = GroupsAndContactsAdapter.class.getSimpleName();

    private Context mContext = null;
    /**
     * Holds the caller's own list object, so the placeholder group the constructor may insert is
     * visible to the caller as well.
     */
    private List<Object> items;
    /**
     * Screen density, used to convert the 50dp group avatar size into pixels.
     */
    private final float dpScale;
    /**
     * Set only by updateDataSetAndNotify and read by the invite row to decide whether its
     * separator shows.
     */
    private boolean hasContacs = false;
    private final LayoutInflater mInflater;

    private OnGroupsAndContactsAdapterInteraction mCallback;
    /**
     * Usernames loaded from the provider at construction and kept in step by addBlockedUser and
     * deleteBLockedUser; read when a contact row is tapped.
     */
    private ArrayList<String> blockedUsers = new ArrayList<>();

    public GroupsAndContactsAdapter(Context context, ArrayList<Object> list,
                                    OnGroupsAndContactsAdapterInteraction callback) {
        mContext = context;
        items = list;
        mCallback = callback;
        // A non-empty list whose first item is not a group gets a new LRGroupData at the front, so
        // position 0 sits under the groups header and the create-group header appears; an empty
        // list is left empty.
        if (items.size() > 0 && !(items.get(0) instanceof LRGroupData)) {
           items.add(0, new LRGroupData());
        }

        mInflater = LayoutInflater.from(context);
        dpScale = mContext.getResources().getDisplayMetrics().density;
        blockedUsers = LRProviderUtils.getBlockedUsersList(mContext);
    }

    /**
     * Duplicates are not checked and remove takes out one occurrence, so a name added twice needs
     * two deletes to clear.
     */
    public void addBlockedUser(String username) {
        blockedUsers.add(username);
        notifyDataSetChanged();
    }
    public void deleteBLockedUser(String username) {
        blockedUsers.remove(username);
        notifyDataSetChanged();
    }

    @Override

    public int getCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are inserted or reordered.
        return position;
    }
    /**
     * The ordinal is the header id: GROUPS is 0 and CONTACTS is 1.
     */
    private enum HeaderId {GROUPS, CONTACTS}

    @Override
    public long getHeaderId(int position) {
        // A group at any position yields 0; any non-group item, not only ContactData, yields 1, so
        // adjacent items of the same kind share one sticky header.
        return ((items != null && items.size() > 0) ?
                (items.get(position) instanceof LRGroupData ? HeaderId.GROUPS : HeaderId.CONTACTS)
                : HeaderId.CONTACTS).ordinal();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        Object item = getItem(position);
        // A null item hands back the recycled view unchanged.
        if(item == null) {
            return convertView;
        }

        // Header layout follows the item class: ContactData gets the contacts header, anything
        // else the create-group header. Both branches inflate a new view each call and ignore
        // convertView.
        if (item instanceof ContactData) {
            convertView = mInflater.inflate(R.layout.connect_fb_friends, parent, false);
            TextView groupName = convertView.findViewById(R.id.group_name);
            // Appends a plus sign to the label from the layout; because the view is freshly
            // inflated every time, the sign never accumulates.
            groupName.append(" +");
            LinearLayout sendInvite = convertView.findViewById(R.id.create_group_header_layout);
            // The layout's action strip is hidden and its click cleared, so the contacts header is
            // a label only.
            sendInvite.setVisibility(View.GONE);
            sendInvite.setOnClickListener(null);
            GroupHeaderViewHolder mHolder = new GroupHeaderViewHolder(convertView, HeaderId.CONTACTS);
            convertView.setTag(mHolder);
        } else {
            convertView = mInflater.inflate(R.layout.create_group_header, parent, false);

            RelativeLayout headerLayout = convertView.findViewById(R.id.create_group_header_layout);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, mContext.getString(R.string.create_group_button_text) + " clicked()");
                    // Launch Create Group view with AddGroupFragmentActivity
                    Intent showAddGroupFragmentActivity = new Intent(mContext, AddGroupFragmentActivity.class);
                    // Casting mContext to Activity below requires the adapter to be built with an
                    // Activity context, or the tap throws ClassCastException. Request code 105 is
                    // also used by the group row tap, which sends type 2 instead of 0, so only the
                    // type extra separates the two.
                    showAddGroupFragmentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    showAddGroupFragmentActivity.putExtra("type", 0);
                    ((Activity) mContext).startActivityForResult(showAddGroupFragmentActivity, 105,
                            ActivityOptions.makeCustomAnimation(mContext, R.anim.anim_scale_in, R.anim.anim_scale_out).toBundle());
                }
            });

            GroupHeaderViewHolder mHolder = new GroupHeaderViewHolder(convertView, HeaderId.GROUPS);
            convertView.setTag(mHolder);
        }
        return convertView;
    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        // A null item skips all rendering and returns convertView as passed in.
        final Object item = getItem(position);

        final Boolean isContact = item instanceof ContactData;

        if (item != null) {

            if (isContact) {
                ContactData cData = (ContactData) item;

                // A null phone number is replaced with an empty string on the data object itself,
                // so the marker comparisons below never see null.
                if(cData.getPhoneNumber() == null) {
                    cData.setPhoneNumber("");
                }
                // The phone number doubles as a row-type marker, compared ignoring case:
                // contacts_permission gives the permission hint, empty_contact an inflated but
                // hidden row, invite_school the invite row, and any other value a normal contact
                // row.
                if (cData.getPhoneNumber().equalsIgnoreCase("contacts_permission")) {
                    convertView = mInflater.inflate(R.layout.contacts_hint_layout, parent, false);
                    new ContactsPermissionDeniedViewHolder(convertView).render();
                } else if (cData.getPhoneNumber().equalsIgnoreCase("empty_contact")) {
                    convertView = mInflater.inflate(R.layout.contacts_hint_layout, parent, false);
                    convertView.setVisibility(View.GONE);
                } else if (cData.getPhoneNumber().equalsIgnoreCase("invite_school")) {
                    convertView = mInflater.inflate(R.layout.invite_school_item, parent, false);
                    new InviteSchoolViewHolder(convertView).render();
                } else {
                    // A new row and holder are created on every call, so no listener, text or
                    // visibility from an earlier row carries over.
                    convertView = mInflater.inflate(R.layout.friend_item, parent, false);
                    GroupAndContactsViewHolder mHolder = new GroupAndContactsViewHolder(convertView);

                    // Contacts leave id null; only group rows set it for their tap handler.
                    mHolder.id = null;
                    // The title falls back from screen name to name to the formatted username. The
                    // first two cases show the formatted username as a subtitle, the last hides
                    // the subtitle.
                    if (cData.getScreenName() != null && !cData.getScreenName().isEmpty()) {
                        mHolder.displayName.setText(cData.getScreenName());

                        mHolder.displaySubName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text), cData.getUsername()));
                        mHolder.displaySubName.setVisibility(View.VISIBLE);


                    } else if (cData.getName() != null && !cData.getName().isEmpty()) {
                        mHolder.displayName.setText(cData.getName());
                        mHolder.displaySubName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text), cData.getUsername()));
                        mHolder.displaySubName.setVisibility(View.VISIBLE);

                    } else {
                        mHolder.displayName.setText(String.format(Locale.getDefault(), mContext.getString(R.string.user_name_text), cData.getUsername()));
                        mHolder.displaySubName.setVisibility(View.GONE);
                    }
                    convertView.setVisibility(View.VISIBLE);
                    // The default profile icon sits in the background while Glide loads the
                    // circle-cropped picture into the foreground.
                    mHolder.avatar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.icon_profile_default));
                    mHolder.avatar.setImageDrawable(null);


                    mHolder.itemLayout.setOnClickListener(null);

                    // The int stored under numberAppOpen (0 if unset) becomes the Glide signature,
                    // so a cached profile picture is reused until that value changes: with value 5
                    // every load uses key "5" and shares one cache entry.
                    int mProfilePictureVersion = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("numberAppOpen", 0);
                    String mVersionString = Integer.toString(mProfilePictureVersion);

                    GlideApp.with(mContext)
                            .load(CarmenApp.getProfilePicUrl(cData.getUsername()))
                            .signature(new ObjectKey(mVersionString))
                            .dontAnimate()
                            .apply(RequestOptions.circleCropTransform())
                            .into(mHolder.avatar);



                    // Only ONLINE shows the online circle, the online label, the go-live image and
                    // a go-live tap that passes the username to the callback; any other status
                    // shows the offline circle and clears that tap.
                    if (cData.getOnlineStatus() == MqttProto.LiveRingerStatusProto.StatusType.ONLINE) {
                        mHolder.onlineIndicator.setBackground(ContextCompat.getDrawable(mContext, R.drawable.online_circle));
                        mHolder.onlineIndicator.setVisibility(View.VISIBLE);
                        mHolder.onlineText.setText(R.string.online);
                        mHolder.onlineText.setVisibility(View.VISIBLE);
                        mHolder.goLiveImage.setVisibility(View.VISIBLE);
                        mHolder.goLiveLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCallback.onGoLiveTapped(cData.getUsername());
                            }
                        });
                    } else {
                        mHolder.onlineIndicator.setBackground(ContextCompat.getDrawable(mContext, R.drawable.offline_circle));
                        mHolder.onlineIndicator.setVisibility(View.VISIBLE);
                        mHolder.goLiveImage.setVisibility(View.GONE);
                        mHolder.goLiveLayout.setOnClickListener(null);

                        // An empty elapsed-time string hides the label rather than showing blank
                        // text.
                        String lastOnlineTime = LRDateUtils.getElapsedTimeStringForLastOnline(cData.getLastTimeOnline(), System.currentTimeMillis());
                        if (!lastOnlineTime.isEmpty()) {
                            mHolder.onlineText.setText(lastOnlineTime);
                            mHolder.onlineText.setVisibility(View.VISIBLE);
                        } else {
                            mHolder.onlineText.setVisibility(View.GONE);
                        }
                    }

                    mHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "mCallback.onShowProfileView -> "  + cData.getUsername());
                            // Blocked state is checked when the tap happens, so the flag reflects
                            // the list at that moment, not when the row was drawn.
                            boolean isBlocked = blockedUsers.contains(cData.getUsername());
                            mCallback.onShowProfileView(cData.getUsername(), isBlocked);
                        }
                    });
                }
            } else {
                // Group rows reuse the friend_item layout, with online widgets hidden and the
                // avatar box resized.
                convertView = mInflater.inflate(R.layout.friend_item, parent, false);
                GroupAndContactsViewHolder mHolder = new GroupAndContactsViewHolder(convertView);

                final LRGroupData groupData = (LRGroupData) item;

                // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 50 *
                // 2.0 + 0.5 = 100.5, truncated to 100; at 1.5, 75.5 becomes 75.
                int pixels = (int) (50 * dpScale + 0.5f);
                ViewGroup.LayoutParams layoutParams = mHolder.avatarLayout.getLayoutParams();
                layoutParams.height = pixels;
                layoutParams.width = pixels;

                mHolder.onlineIndicator.setVisibility(View.GONE);
                mHolder.onlineText.setVisibility(View.GONE);

                // A group with a null id gets an inflated but hidden row.
                if (groupData.getId() != null) {
                    mHolder.displaySubName.setVisibility(View.GONE);
                    mHolder.id = groupData.getId();
                    mHolder.displayName.setText(groupData.getName());
                    // Label is the integer member count, a space, then the localized members
                    // title.
                    final String memberSize = groupData.getMemberCountInt() + " " + mContext.getResources().getString(R.string.group_members_title_text);
                    mHolder.groupSize.setText(memberSize);
                    mHolder.groupSize.setVisibility(View.VISIBLE);
                    mHolder.avatar.setBackground(ContextCompat.getDrawable(mContext, R.drawable.genericgroupicondarkgreen));
                    mHolder.avatar.setImageDrawable(null);
                    convertView.setVisibility(View.VISIBLE);

                    // A local file named after the group id takes precedence; only when it is
                    // absent is the picture fetched from the group URL.
                    File groupPicFile = getGroupPicFile(groupData.getId());
                    if (groupPicFile.exists()) {
                        // The file is decoded to a bitmap here and passed to Glide only for the
                        // circle crop.
                        Bitmap img = BitmapFactory.decodeFile(groupPicFile.getAbsolutePath());
                        GlideApp.with(mContext)
                                .load(img)
                                .apply(RequestOptions.circleCropTransform())
                                .into(mHolder.avatar);
                    } else {
                        // The signature is the current minute (milliseconds divided by 60000), so
                        // the remote group picture gets a new cache key at most once a minute:
                        // times 120000 and 179999 both give key 2 and share an entry.
                        GlideApp.with(mContext)
                                .load(CarmenApp.getGroupPicUrl(mHolder.id))
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .apply(RequestOptions.circleCropTransform())
                                .signature(new ObjectKey(Long.toString(System.currentTimeMillis() / 60000L)))
                                .into(mHolder.avatar);
                    }

                    mHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent showAddGroupFragment = new Intent(mContext, AddGroupFragmentActivity.class);
                            showAddGroupFragment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            showAddGroupFragment.putExtra("type", 2);
                            // mHolder.id is read at tap time; each row has its own holder, so it
                            // is the group id set above.
                            showAddGroupFragment.putExtra("id", mHolder.id);
                            ((Activity) mContext).startActivityForResult(showAddGroupFragment,
                                    105,
                                    ActivityOptions.makeCustomAnimation(mContext, R.anim.anim_scale_in, R.anim.anim_scale_out)
                                            .toBundle());
                        }

                    });
                } else {
                    convertView.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * The old list is cleared before the new one is kept, so a caller still holding the old list
     * finds it empty. Passing that same list in would empty it first. Unlike the constructor, no
     * placeholder group is inserted here.
     */
    public void updateDataSetAndNotify(List<Object> data, boolean mHasContacs) {
        items.clear();
        items = data;
        hasContacs = mHasContacs;
        notifyDataSetChanged();
    }

    /**
     * Holder for both contact and group rows; id carries the group id for the group tap and stays
     * null for contacts.
     */
    class GroupAndContactsViewHolder {
        String id;
        @BindView(R.id.group_list_items_layout)
        RelativeLayout itemLayout;
        @BindView(R.id.group_list_friend_avatar_layout)
        RelativeLayout avatarLayout;
        @BindView(R.id.group_list_friend_avatar)
        ImageView avatar;
        @BindView(R.id.group_list_friend_name)
        TextView displayName;
        @BindView(R.id.group_list_friend_sub_name)
        TextView displaySubName;
        @BindView(R.id.group_list_friend_group_size)
        TextView groupSize;
        @BindView(R.id.go_live_online_text)
        TextView onlineText;
        @BindView(R.id.go_live_online_icon)
        TextView onlineIndicator;
        @BindView(R.id.go_live_image)
        ImageView goLiveImage;
        @BindView(R.id.go_live_layout)
        LinearLayout goLiveLayout;

        GroupAndContactsViewHolder(View convertView) {
            // Binding goes through the GroupAndContactsViewHolder_ViewBinding class, which throws
            // if any of the ten ids is missing from the row.
            ButterKnife.bind(this, convertView);
        }
    }

    /**
     * Extends RecyclerView.ViewHolder only to hold its item view; this BaseAdapter creates a new
     * one per getView call.
     */
    class InviteSchoolViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.whatsapp)
        ImageButton whatsapp;
        @BindView(R.id.facebook)
        ImageButton messenger;
        @BindView(R.id.sms)
        ImageButton sms;
        @BindView(R.id.invite_layout)
        LinearLayout inviteLayout;
        @BindView(R.id.invite_view_separator)
        View inviteSeparator;

        public InviteSchoolViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        protected void render() {

            // The school is read as JSON under ownSchool; a missing or empty value makes Gson
            // return null, leaving the school name empty.
            SharedPreferences permissionPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Gson gson = new Gson();
            String json = permissionPrefs.getString("ownSchool","");

            SchoolData schoolData = gson.fromJson(json, SchoolData.class);
            String schoolName = "";
            if (schoolData != null && schoolData.getSchoolName() != null) {
                schoolName = schoolData.getSchoolName();
            }

            // ShareHelper builds one invitation per channel, with codes 1, 2 and 4 for WhatsApp,
            // Facebook and SMS; each null intent hides its button and clears its click.
            final Intent whatsappIntent = ShareHelper
                    .getInstance(mContext)
                    .createSocialInvitation(1, schoolName, CarmenApp.loadUsername());

            final Intent facebookIntent = ShareHelper
                    .getInstance(mContext)
                    .createSocialInvitation(2, schoolName, CarmenApp.loadUsername());

            final Intent smsIntent = ShareHelper
                    .getInstance(mContext)
                    .createSocialInvitation(4, schoolName, CarmenApp.loadUsername());

            if (whatsappIntent != null) {
                whatsapp.setVisibility(View.VISIBLE);
                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalleVexLocalytics.getInstance().inviteFriendSent("WhatsApp", "Groups and contacts view");
                        mContext.startActivity(whatsappIntent);
                    }
                });
            } else {
                whatsapp.setVisibility(View.GONE);
                whatsapp.setOnClickListener(null);
            }

            if (facebookIntent != null) {
                messenger.setVisibility(View.VISIBLE);
                messenger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalleVexLocalytics.getInstance().inviteFriendSent("facebook", "Groups and contacts view");
                        mContext.startActivity(facebookIntent);
                    }
                });
            } else {
                messenger.setVisibility(View.GONE);
                messenger.setOnClickListener(null);
            }

            if (smsIntent != null) {
                sms.setVisibility(View.VISIBLE);
                sms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalleVexLocalytics.getInstance().inviteFriendSent("SMS", "Groups and contacts view");
                        mContext.startActivity(smsIntent);
                    }
                });
            } else {
                sms.setVisibility(View.GONE);
                sms.setOnClickListener(null);
            }
            // The whole invite strip hides only when all three intents are null; one available
            // channel keeps it visible.
            if (whatsappIntent == null && facebookIntent == null && smsIntent == null) {
                inviteLayout.setVisibility(View.GONE);
            } else {
                inviteLayout.setVisibility(View.VISIBLE);
            }
            // The separator follows the hasContacs flag, which stays false until
            // updateDataSetAndNotify sets it.
            if (hasContacs) {
                inviteSeparator.setVisibility(View.VISIBLE);
            } else {
                inviteSeparator.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Holder for the row shown for the contacts_permission marker, offering a contact sync.
     */
    class ContactsPermissionDeniedViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.contact_permission_denied_hint)
        TextView hintText;
        @BindView(R.id.sync_contacts)
        TextView syncButton;

        public ContactsPermissionDeniedViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        protected void render() {
            String hintMsg = mContext.getResources().getString(R.string.empty_contact_list_hint);
            hintText.setText(hintMsg);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posting sticky keeps the SYNC_CONTACTS event on the bus, so a subscriber
                    // registered after the tap still receives it.
                    EventBus.getDefault().postSticky(new StartScreenActivityEvent(LREventType.SYNC_CONTACTS, "sync_on_empty_contacts"));
                }
            });
        }
    }

    /**
     * For id "abc" this gives LR_Group-abc.jpg in the app's files directory; the file may not
     * exist, so callers check exists().
     */
    private File getGroupPicFile(String groupId) {
        String fileName = "LR_Group-" + groupId + ".jpg";
        return new File(mContext.getFilesDir(), fileName);
    }

    /**
     * Static, so it keeps no reference to the adapter; it holds only the header title view.
     */
    static class GroupHeaderViewHolder {
        @BindView(R.id.group_name)
        TextView headerTitle;

        GroupHeaderViewHolder(View view, HeaderId headerType) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Implemented by the host screen: onGoLiveTapped fires only from online contact rows, and
     * onShowProfileView receives the username with its blocked state at tap time.
     */
    public interface OnGroupsAndContactsAdapterInteraction {
        public void onGoLiveTapped(String username);
        public void onShowProfileView(String username, boolean isBlocked);
    }
}
