/*
 * Shows a list of moments in a RecyclerView, where each row holds both a user card and a school
 * card and render makes exactly one of them visible. updateData swaps in the list and triggers a
 * full rebind; onBindViewHolder hands each MomentData to its holder's render. render reads two
 * values from the default SharedPreferences: the app-open count used as a Glide signature and the
 * stored own-school JSON. It then sorts the moment's shares by invitation type to choose a "shared
 * with" label and a card, fills that card, and for live moments sets a click listener that posts a
 * join event on the default EventBus.
 */
package com.tallevex.carmen.adapters;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;
import com.tallevex.carmen.data.ContactData;
import com.tallevex.carmen.data.LRChannelData;
import com.tallevex.carmen.data.LRGroupData;
import com.tallevex.carmen.data.MomentData;
import com.tallevex.carmen.data.MomentInvitationInfo;
import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.data.SchoolData;
import com.tallevex.carmen.data.ShareData;
import com.tallevex.carmen.events.LREventType;
import com.tallevex.carmen.events.MomentsFragmentEvent;
import com.tallevex.carmen.provider.LRProviderChannelUtils;
import com.tallevex.carmen.provider.LRProviderGroupUtils;
import com.tallevex.carmen.utils.GlideApp;
import com.tallevex.carmen.utils.LRDateUtils;
import com.tallevex.carmen.utils.MomentSessionInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MomentsAdapterNew extends RecyclerView.Adapter<MomentsAdapterNew.MomentViewHolder> {
    /**
     * Starts as an empty list, so getItemCount returns 0 before the first updateData.
     */
    private ArrayList<MomentData> data = new ArrayList<>();

    public MomentsAdapterNew() {
    }

    /**
     * Stores the caller's list itself rather than a copy, then rebinds every row. Later changes
     * the caller makes to that list appear only after another notify call, and a null list makes
     * getItemCount throw.
     */
    public void updateData(ArrayList<MomentData> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public MomentViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every row inflates moment_item whatever the view type i is, because one layout carries
        // both cards. attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.moment_item, parent, false);
        return new MomentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MomentViewHolder holder, int position) {
        MomentData momentData = data.get(position);
        holder.render(momentData);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MomentViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.user_moment_cv)
        CardView userMomentCv;
        @BindView(R.id.shared_with_tv)
        TextView userSharedWithTv;
        @BindView(R.id.profile_pic_image)
        ImageView userProfilePicImage;
        @BindView(R.id.username_tv)
        TextView userUsernameTv;
        @BindView(R.id.viewers_tv)
        TextView userViewersTv;
        @BindView(R.id.hearts_tv)
        TextView userHeartsTv;
        @BindView(R.id.time_ago_tv)
        TextView userTimeAgoTv;
        @BindView(R.id.users_linear)
        LinearLayout usersLinear;
        @BindView(R.id.live_tv)
        TextView userLiveTv;
        @BindView(R.id.join_tv)
        TextView userJoinTv;

        @BindView(R.id.school_moment_cv)
        CardView schoolMomentCv;
        @BindView(R.id.school_iv)
        ImageView schoolIv;
        @BindView(R.id.school_name_tv)
        TextView schoolNameTv;
        @BindView(R.id.school_user_iv)
        ImageView schoolUserIv;
        @BindView(R.id.school_username_tv)
        TextView schoolUsernameTv;
        @BindView(R.id.school_time_ago_tv)
        TextView schoolTimeAgoTv;
        @BindView(R.id.school_join_tv)
        TextView schoolJoinTv;
        @BindView(R.id.school_watchers_tv)
        TextView schoolWatchersTv;
        @BindView(R.id.school_hearts_tv)
        TextView schoolHeartsTv;
        @BindView(R.id.school_live_tv)
        TextView schoolLiveTv;

        public MomentViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Rebuilds every part of the row from momentData and resets what a recycled holder could
         * still carry: the click listener, the images in usersLinear, and the visibility of both
         * cards. Shares are first sorted by invitation type, then a fixed priority picks the label
         * and decides whether the school card or the user card is shown.
         */
        protected void render(MomentData momentData) {
            StringBuilder sharedWithString = new StringBuilder();
            boolean viewingSchool = false;
            boolean viewingGroup = false;

            //Glide signature for the profile picture
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
            // The app-open count becomes the Glide signature for remote profile pictures, so
            // cached copies are reused until that count changes; with no stored value the tag is
            // "0".
            String tag = Integer.toString(preferences.getInt("numberAppOpen", 0));

            //Username
            String username = String.format(Locale.US, itemView.getContext().getResources().getString(R.string.user_name_text), momentData.getHostUsername());

            //Hearts count
            int heartsCount = Integer.parseInt(momentData.getHeartsCount());
            // Uses the default locale's grouping, e.g. a count of "12345" shows as "12,345" under
            // a US locale; the parseInt above throws on a null or non-numeric count.
            String formattedHeartsCount = NumberFormat.getNumberInstance().format(heartsCount);

            //Viewers count
            String viewersCount = momentData.getFinalViewCount();

            //On item click
            boolean gameOfTheDay = false;
            // A null status is not LIVE here, so such a row gets no listener. gameOfTheDay stays
            // false for every moment that is not live.
            if (momentData.getMomentStatus() == MomentStatus.LIVE) {
                //Check for GAME OF THE DAY
                for (ShareData currShareData : momentData.getShareDataArrayList()) {
                    // The loop does not stop at the first match; any one matching share among all
                    // of them is enough to set the flag.
                    if (LRProviderChannelUtils.isChannelGameOfTheDay(CarmenApp.getContext(), currShareData.getObjectId())) {
                        gameOfTheDay = true;
                    }
                }
                // The listener captures this momentData, so every rebind has to replace or clear
                // it, and both branches do that.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactData contactData = new ContactData();
                        contactData.setUsername(momentData.getHostUsername());
                        // The session info combines the stored API key with this moment's session
                        // id; the third argument is passed as an empty string.
                        MomentSessionInfo sessionInfo = new MomentSessionInfo(CarmenApp.loadOpentokApiKey(),
                                momentData.getSessionId(), "");
                        MomentInvitationInfo invitationInfo = new MomentInvitationInfo(sessionInfo, contactData, momentData.getMomentTag(), momentData.getTimeStamp().longValue(),
                                momentData.getMomentPicUrl(), momentData.getChannelIdList(), momentData.getChannelName(), 0, false);
                        // The row only posts JOIN_MOMENT_EVENT with the invitation; subscribers to
                        // MomentsFragmentEvent on the default EventBus perform the join.
                        EventBus.getDefault().post(new MomentsFragmentEvent(LREventType.JOIN_MOMENT_EVENT, invitationInfo));
                    }
                });
            } else {
                //Recycled views must not keep the listener of a previous live moment
                itemView.setOnClickListener(null);
            }

            ArrayList<LRGroupData> groupDataArrayList = new ArrayList<>();
            ArrayList<String> contactList = new ArrayList<>();
            LRChannelData gameOfTheDayChannel = null;
            LRChannelData schoolChannel = null;
            ShareData ownGrade = null;
            ShareData ownClass = null;
            ShareData privateShare = null;
            ShareData otherGrade = null;
            ShareData otherClass = null;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
            String schoolString = sharedPreferences.getString("ownSchool", "");
            Gson gson = new Gson();
            // Gson returns null for the empty default string, so with no stored own school
            // schoolData is null and no grade or class share can match as the user's own.
            SchoolData schoolData = gson.fromJson(schoolString, SchoolData.class);

            //ShareData
            for (ShareData currShareData : momentData.getShareDataArrayList()) {
                // Type 5 fills gameOfTheDayChannel and type 2 fills schoolChannel, each only from
                // the first share whose channel lookup has both a name and an id. A later share of
                // the same type matches no other branch and is ignored.
                if (gameOfTheDayChannel == null && currShareData.getTypeOfInvitation() == 5) {
                    LRChannelData channel = LRProviderChannelUtils.getChannelById(itemView.getContext(), currShareData.getObjectId());
                    if (channel.getName() != null && channel.getId() != null) {
                        gameOfTheDayChannel = channel;
                        viewingSchool = true;
                    }
                } else if (schoolChannel == null && currShareData.getTypeOfInvitation() == 2) {
                    LRChannelData channel = LRProviderChannelUtils.getChannelById(itemView.getContext(), currShareData.getObjectId());
                    if (channel.getName() != null && channel.getId() != null) {
                        schoolChannel = channel;
                        viewingSchool = true;
                    }
                } else if (currShareData.getTypeOfInvitation() == 3) {
                    // Grade and class shares are split by comparing objectId with the stored
                    // school's ids. Among the non-matching ones the last in the list wins, e.g.
                    // foreign grades A then B leave otherGrade as B.
                    if (schoolData != null && schoolData.getGradeId().equals(currShareData.getObjectId())) {
                        ownGrade = currShareData;
                        viewingSchool = true;
                    } else {
                        otherGrade = currShareData;
                    }
                } else if (currShareData.getTypeOfInvitation() == 4) {
                    if (schoolData != null && schoolData.getClassId().equals(currShareData.getObjectId())) {
                        ownClass = currShareData;
                        viewingSchool = true;
                    } else {
                        otherClass = currShareData;
                    }
                } else if (currShareData.getTypeOfInvitation() == 1) {
                    // Groups whose lookup has no name are skipped and do not set viewingGroup, so
                    // viewingGroup is true exactly when groupDataArrayList is non-empty.
                    LRGroupData groupData = LRProviderGroupUtils.getGroupById(itemView.getContext(), currShareData.getObjectId());
                    if (groupData.getName() != null) {
                        groupDataArrayList.add(groupData);
                        viewingGroup = true;
                    }
                } else if (privateShare == null && currShareData.getTypeOfInvitation() == 0 && currShareData.getName() != null) {
                    privateShare = currShareData;
                }
            }
            // Collects the names of every type-0 share, including null names that the loop above
            // passed over, for the contact images on the user card.
            for (ShareData currShareData : momentData.getShareDataArrayList()) {
                if (currShareData.getTypeOfInvitation() == 0) {
                    contactList.add(currShareData.getName());
                }
            }

            // Label priority: game-of-the-day channel, school channel, own grade, own class, first
            // group, other grade, other class, then a generic text. The winning branch also
            // settles the card: a group leaves the user card, while another school's grade or
            // class switches to the school card.
            if (gameOfTheDayChannel != null) {
                sharedWithString.append(gameOfTheDayChannel.getName());
            } else if (schoolChannel != null) {
                sharedWithString.append(schoolChannel.getName());
            } else if (ownGrade != null) {
                // schoolData is non-null here, because ownGrade is only set after schoolData
                // passes the null check; the same holds for ownClass below.
                sharedWithString.append(schoolData.getGradeName(itemView.getContext()));
            } else if (ownClass != null) {
                sharedWithString.append(schoolData.getClassName(itemView.getContext()));
            } else if (groupDataArrayList.size() > 0) {
                sharedWithString.append(groupDataArrayList.get(0).getName());
                viewingSchool = false;
            } else if (otherGrade != null) {
                sharedWithString.append(otherGrade.getName());
                viewingSchool = true;
            } else if (otherClass != null) {
                sharedWithString.append(otherClass.getName());
                viewingSchool = true;
            } else {
                // The generic text uses the first share's name whatever its type. For example, 3
                // shares give the share-with text for the first name followed by the extra text
                // with 2. With no shares the label stays empty, and the user card then hides it.
                if (momentData.getShareDataArrayList().size() > 0) {
                    sharedWithString.append(String.format(Locale.getDefault(), itemView.getContext().getString(R.string.android_moment_share_with), String.format(itemView.getContext().getString(R.string.user_name_text), momentData.getShareDataArrayList().get(0).getName())));
                    if (momentData.getShareDataArrayList().size() > 1) {
                        sharedWithString.append(" ");
                        sharedWithString.append(String.format(Locale.getDefault(), itemView.getContext().getString(R.string.android_moment_share_with_extra), momentData.getShareDataArrayList().size() - 1));
                    }
                } else {
                    viewingSchool = false;
                }
            }

            if (viewingSchool) {
                //Show school container, hide user
                if (momentData.getMomentStatus() != null && momentData.getMomentStatus().ordinal() == MomentStatus.LIVE.ordinal()) {
                    schoolLiveTv.setVisibility(View.VISIBLE);
                    schoolTimeAgoTv.setVisibility(View.GONE);
                    schoolJoinTv.setVisibility(View.VISIBLE);
                } else {
                    schoolLiveTv.setVisibility(View.GONE);
                    // Elapsed time runs from the moment's timestamp to the current clock, so the
                    // text is fixed at bind time and changes only on a rebind.
                    schoolTimeAgoTv.setText(LRDateUtils.getElapsedTimeString(momentData.getTimeStamp(), Long.valueOf(System.currentTimeMillis())));
                    schoolTimeAgoTv.setVisibility(View.VISIBLE);
                    schoolJoinTv.setVisibility(View.GONE);
                }
                schoolNameTv.setText(sharedWithString.toString());
                schoolHeartsTv.setText(formattedHeartsCount);
                schoolWatchersTv.setText(viewersCount);
                schoolUsernameTv.setText(username);
                // A picture is loaded only when a channel was found; rows chosen through a grade
                // or class share get the layout's default icon below.
                if (schoolChannel != null || gameOfTheDayChannel != null) {
                    // The default icon. The game-of-the-day channel switches it to the university
                    // icon; otherwise the own school's group picks it, and a group not listed in
                    // the switch keeps this one.
                    int placeholder = R.drawable.icon_school_elementary;
                    if (gameOfTheDayChannel != null) {
                        placeholder = R.drawable.icon_school_university;
                    } else if (schoolData != null) {
                        // Reached only when no game-of-the-day channel share exists, and
                        // gameOfTheDay was computed only for live moments, so past moments always
                        // take the switch.
                        if (gameOfTheDay) {
                            placeholder = R.drawable.img_game_of_the_day;
                            // Builds the URL from the username just set on the school card, so
                            // that setText must stay above this line. The result goes into the
                            // user card's image view, not schoolIv.
                            GlideApp.with(itemView.getContext()).load(CarmenApp.getChannelPicUrl(CarmenApp.getProfilePicUrl(schoolUsernameTv.getText().toString()))).error(R.drawable.img_game_of_the_day).into(userProfilePicImage);
                        } else {
                            switch (schoolData.getSchoolGroup()) {
                                case ELEMENTARY_AND_MIDDLE:
                                case MIDDLE:
                                    placeholder = R.drawable.icon_school_middle;
                                    break;
                                case HIGH:
                                    placeholder = R.drawable.icon_school_high;
                                    break;
                                case UNIVERSITY:
                                case COLLEGE:
                                case COLLEGE_AND_UNIVERSITY:
                                    placeholder = R.drawable.icon_school_university;
                                    break;
                            }
                        }
                    }
                    // Loads the channel picture by channel name, and shows the chosen icon if that
                    // load fails.
                    if (gameOfTheDayChannel != null && gameOfTheDayChannel.getName() != null) {
                        GlideApp.with(itemView.getContext()).load(CarmenApp.getChannelPicUrl(gameOfTheDayChannel.getName()))
                                .error(placeholder).into(schoolIv);
                    } else if (schoolChannel != null && schoolChannel.getName() != null) {
                        GlideApp.with(itemView.getContext()).load(CarmenApp.getChannelPicUrl(schoolChannel.getName()))
                                .error(placeholder).into(schoolIv);
                    } else {
                        GlideApp.with(itemView.getContext()).load(placeholder).into(schoolIv);
                    }
                } else {
                    // Back to the layout's default icon, which a new row shows for this case.
                    GlideApp.with(itemView.getContext()).clear(schoolIv);
                    // Runs after the clear, so a pending channel picture from this holder's
                    // previous row cannot replace the default icon.
                    schoolIv.setImageResource(R.drawable.ic_school_default);
                }
                userMomentCv.setVisibility(View.GONE);
                schoolMomentCv.setVisibility(View.VISIBLE);
            } else {
                //Hide school container, show user
                if (CarmenApp.loadUsername().equals(momentData.getHostUsername())) {
                    // The host's own moments prefer the local LR_Profile.jpg in app files. It is
                    // loaded with no disk cache and a time-based signature, so every bind rereads
                    // the file and picks up a newly saved picture.
                    File profileFile = new File(itemView.getContext().getFilesDir(), "LR_Profile.jpg");
                    if (profileFile.exists()) {
                        GlideApp.with(itemView.getContext()).load(profileFile).placeholder(R.drawable.icon_profile_default).error(R.drawable.icon_profile_default)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                                .apply(RequestOptions.circleCropTransform()).into(userProfilePicImage);
                    } else {
                        // Without the local file, the host's own picture falls back to the same
                        // remote URL and app-open signature used for other hosts.
                        GlideApp.with(itemView.getContext()).load(CarmenApp.getProfilePicUrl(momentData.getHostUsername())).apply(RequestOptions.circleCropTransform())
                                .signature(new ObjectKey(tag)).error(R.drawable.icon_profile_default)
                                .into(userProfilePicImage);
                    }
                } else {
                    GlideApp.with(itemView.getContext()).load(CarmenApp.getProfilePicUrl(momentData.getHostUsername())).apply(RequestOptions.circleCropTransform())
                            .signature(new ObjectKey(tag)).error(R.drawable.icon_profile_default)
                            .into(userProfilePicImage);
                }
                if (momentData.getMomentStatus() != null && momentData.getMomentStatus().ordinal() == MomentStatus.LIVE.ordinal()) {
                    userLiveTv.setVisibility(View.VISIBLE);
                    userTimeAgoTv.setVisibility(View.GONE);
                    userJoinTv.setVisibility(View.VISIBLE);
                } else {
                    userLiveTv.setVisibility(View.GONE);
                    userTimeAgoTv.setText(LRDateUtils.getElapsedTimeString(momentData.getTimeStamp(), Long.valueOf(System.currentTimeMillis())));
                    userTimeAgoTv.setVisibility(View.VISIBLE);
                    userJoinTv.setVisibility(View.GONE);
                }
                // An empty label hides the shared-with line instead of leaving a blank text view.
                if (!sharedWithString.toString().isEmpty()) {
                    userSharedWithTv.setText(sharedWithString.toString());
                    userSharedWithTv.setVisibility(View.VISIBLE);
                } else {
                    userSharedWithTv.setVisibility(View.GONE);
                }
                userHeartsTv.setText(formattedHeartsCount);
                userViewersTv.setText(viewersCount);
                userUsernameTv.setText(username);

                //Load contacts and groups
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                // Recycled rows keep their earlier images, so the strip is emptied before new ones
                // are added.
                usersLinear.removeAllViews();
                if (viewingGroup) {
                    if (groupDataArrayList.size() > 0) {
                        // At most four images, each with weight 1 so they split the strip's width
                        // equally; e.g. six groups show the first four.
                        for (int i = 0; i < groupDataArrayList.size() && i < 4; i++) {
                            ImageView imageView = new ImageView(itemView.getContext());
                            imageView.setLayoutParams(layoutParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            usersLinear.addView(imageView);
                            GlideApp.with(itemView.getContext()).load(CarmenApp.getGroupPicUrl(groupDataArrayList.get(i).getId()))
                                    .error(R.drawable.genericgroupicondarkgreen).apply(RequestOptions.circleCropTransform())
                                    .into(imageView);
                        }
                    } else {
                        ImageView imageView = new ImageView(itemView.getContext());
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        usersLinear.addView(imageView);
                        GlideApp.with(itemView.getContext()).load(CarmenApp.getProfilePicUrl(momentData.getHostUsername())).into(imageView);
                    }
                } else {
                    if (contactList.size() > 0) {
                        // Same cap of four for contacts, using each name's profile URL; a contact
                        // whose picture fails to load shows the default profile icon.
                        for (int i = 0; i < contactList.size() && i < 4; i++) {
                            ImageView imageView = new ImageView(itemView.getContext());
                            imageView.setLayoutParams(layoutParams);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            usersLinear.addView(imageView);
                            GlideApp.with(itemView.getContext()).load(CarmenApp.getProfilePicUrl(contactList.get(i))).error(R.drawable.icon_profile_default).into(imageView);
                        }
                    } else {
                        ImageView imageView = new ImageView(itemView.getContext());
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        usersLinear.addView(imageView);
                        GlideApp.with(itemView.getContext()).load(CarmenApp.getProfilePicUrl(momentData.getHostUsername())).into(imageView);
                    }
                }
                // Each branch sets both cards, so a recycled row never keeps the other card
                // visible with old content.
                userMomentCv.setVisibility(View.VISIBLE);
                schoolMomentCv.setVisibility(View.GONE);
            }
        }
    }
}
