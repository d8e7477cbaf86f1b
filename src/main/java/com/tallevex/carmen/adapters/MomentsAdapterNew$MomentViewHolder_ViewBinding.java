/*
 * Binds and releases the twenty view fields of the inner holder
 * MomentsAdapterNew.MomentViewHolder. The constructor resolves the user-card views and then the
 * school-card views from the row view, and unbind sets all of them back to null.
 * MomentsAdapterNew's holder calls ButterKnife.bind in its own constructor, which builds this
 * class, so every field is set before render runs. Unbind works only once; a second call throws.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class MomentsAdapterNew$MomentViewHolder_ViewBinding implements Unbinder {
    /**
     * ButterKnife finds this class from the holder's binary name
     * MomentsAdapterNew$MomentViewHolder plus _ViewBinding, so renaming either class breaks the
     * lookup made by ButterKnife.bind.
     */
    private MomentsAdapterNew.MomentViewHolder target;

    public MomentsAdapterNew$MomentViewHolder_ViewBinding(MomentsAdapterNew.MomentViewHolder target, View source) {
        this.target = target;

        // Every lookup is required, so the inflated moment_item row must contain both the user
        // card and the school card, even though render shows only one of them at a time.
        target.userMomentCv = Utils.findRequiredViewAsType(source, R.id.user_moment_cv, "field 'userMomentCv'", CardView.class);
        // The user-card fields use the unprefixed ids shared_with_tv, profile_pic_image,
        // username_tv and so on, the same ids that MomentsAdapter$MomentViewHolder binds to its
        // fields.
        target.userSharedWithTv = Utils.findRequiredViewAsType(source, R.id.shared_with_tv, "field 'userSharedWithTv'", TextView.class);
        target.userProfilePicImage = Utils.findRequiredViewAsType(source, R.id.profile_pic_image, "field 'userProfilePicImage'", ImageView.class);
        target.userUsernameTv = Utils.findRequiredViewAsType(source, R.id.username_tv, "field 'userUsernameTv'", TextView.class);
        target.userViewersTv = Utils.findRequiredViewAsType(source, R.id.viewers_tv, "field 'userViewersTv'", TextView.class);
        target.userHeartsTv = Utils.findRequiredViewAsType(source, R.id.hearts_tv, "field 'userHeartsTv'", TextView.class);
        target.userTimeAgoTv = Utils.findRequiredViewAsType(source, R.id.time_ago_tv, "field 'userTimeAgoTv'", TextView.class);
        target.usersLinear = Utils.findRequiredViewAsType(source, R.id.users_linear, "field 'usersLinear'", LinearLayout.class);
        target.userLiveTv = Utils.findRequiredViewAsType(source, R.id.live_tv, "field 'userLiveTv'", TextView.class);
        target.userJoinTv = Utils.findRequiredViewAsType(source, R.id.join_tv, "field 'userJoinTv'", TextView.class);
        // The school-card views come from their own school_ ids, so the two cards never share a
        // view.
        target.schoolMomentCv = Utils.findRequiredViewAsType(source, R.id.school_moment_cv, "field 'schoolMomentCv'", CardView.class);
        target.schoolIv = Utils.findRequiredViewAsType(source, R.id.school_iv, "field 'schoolIv'", ImageView.class);
        target.schoolNameTv = Utils.findRequiredViewAsType(source, R.id.school_name_tv, "field 'schoolNameTv'", TextView.class);
        target.schoolUserIv = Utils.findRequiredViewAsType(source, R.id.school_user_iv, "field 'schoolUserIv'", ImageView.class);
        target.schoolUsernameTv = Utils.findRequiredViewAsType(source, R.id.school_username_tv, "field 'schoolUsernameTv'", TextView.class);
        target.schoolTimeAgoTv = Utils.findRequiredViewAsType(source, R.id.school_time_ago_tv, "field 'schoolTimeAgoTv'", TextView.class);
        target.schoolJoinTv = Utils.findRequiredViewAsType(source, R.id.school_join_tv, "field 'schoolJoinTv'", TextView.class);
        target.schoolWatchersTv = Utils.findRequiredViewAsType(source, R.id.school_watchers_tv, "field 'schoolWatchersTv'", TextView.class);
        target.schoolHeartsTv = Utils.findRequiredViewAsType(source, R.id.school_hearts_tv, "field 'schoolHeartsTv'", TextView.class);
        target.schoolLiveTv = Utils.findRequiredViewAsType(source, R.id.school_live_tv, "field 'schoolLiveTv'", TextView.class);
    }

    @Override
    public void unbind() {
        MomentsAdapterNew.MomentViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so a failure while nulling fields below still leaves the binding marked
        // as cleared.
        this.target = null;

        // The fields are nulled in the same order they were bound: user card, then school card.
        target.userMomentCv = null;
        target.userSharedWithTv = null;
        target.userProfilePicImage = null;
        target.userUsernameTv = null;
        target.userViewersTv = null;
        target.userHeartsTv = null;
        target.userTimeAgoTv = null;
        target.usersLinear = null;
        target.userLiveTv = null;
        target.userJoinTv = null;
        target.schoolMomentCv = null;
        target.schoolIv = null;
        target.schoolNameTv = null;
        target.schoolUserIv = null;
        target.schoolUsernameTv = null;
        target.schoolTimeAgoTv = null;
        target.schoolJoinTv = null;
        target.schoolWatchersTv = null;
        target.schoolHeartsTv = null;
        target.schoolLiveTv = null;
    }
}
