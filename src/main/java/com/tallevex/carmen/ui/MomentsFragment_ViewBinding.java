/*
 * Connects MomentsFragment's view fields to the views inside a given root view, and clears them
 * again. The constructor looks up each view by resource id and assigns it to the matching field of
 * the fragment, checking that it has the expected type. unbind sets the same fields back to null
 * and releases the fragment. It can run once per binding: a second call throws. A field therefore
 * holds a view only between construction and unbind.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tallevex.carmen.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * The fragment gets this object through the Unbinder interface and calls unbind when its views go
 * away.
 */
public class MomentsFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private MomentsFragment target;

  /**
   * Must run on the UI thread, with source being the fragment's inflated root. Each lookup fails
   * with an exception when the id is absent or the view has another type, so every id listed here
   * must exist in the layout.
   */
  @UiThread
  public MomentsFragment_ViewBinding(MomentsFragment target, View source) {
    this.target = target;

    // The quoted text names the field only for the error message if the lookup fails.
    target.liveRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvLive, "field 'liveRecyclerView'", RecyclerView.class);
    target.mHistoryRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvHistory, "field 'mHistoryRecyclerView'", RecyclerView.class);
    target.mOnlineFriendsRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvFriendsOnline, "field 'mOnlineFriendsRecyclerView'", RecyclerView.class);
    target.userProfileImageView = Utils.findRequiredViewAsType(source, R.id.userProfileImageView, "field 'userProfileImageView'", ImageView.class);
    target.userUsername = Utils.findRequiredViewAsType(source, R.id.userUsername, "field 'userUsername'", TextView.class);
    target.schoolRankingImage = Utils.findRequiredViewAsType(source, R.id.schoolRankingImage, "field 'schoolRankingImage'", ImageView.class);
    target.profileCardView = Utils.findRequiredViewAsType(source, R.id.profileCardView, "field 'profileCardView'", CardView.class);
    target.goLiveIv = Utils.findRequiredViewAsType(source, R.id.goLiveIv, "field 'goLiveIv'", ImageButton.class);
    target.friendRequestBadgeTv = Utils.findRequiredViewAsType(source, R.id.friendRequestBadgeTv, "field 'friendRequestBadgeTv'", TextView.class);
    target.liveSectionTitle = Utils.findRequiredViewAsType(source, R.id.liveSectionTitle, "field 'liveSectionTitle'", LinearLayout.class);
    target.liveSectionTitleTv = Utils.findRequiredViewAsType(source, R.id.liveSectionTitleTv, "field 'liveSectionTitleTv'", TextView.class);
    target.historySectionTitleTv = Utils.findRequiredViewAsType(source, R.id.historySectionTitleTv, "field 'historySectionTitleTv'", TextView.class);
    // Looked up without a type check and kept as a plain View.
    target.gdBanner = Utils.findRequiredView(source, R.id.gdBanner, "field 'gdBanner'");
    target.gdRightIcon = Utils.findRequiredViewAsType(source, R.id.gdRightIcon, "field 'gdRightIcon'", ImageView.class);
    target.gdJoinIv = Utils.findRequiredViewAsType(source, R.id.gdJoinIv, "field 'gdJoinIv'", ImageView.class);
    target.gdJoinTv = Utils.findRequiredViewAsType(source, R.id.gdJoinTv, "field 'gdJoinTv'", TextView.class);
    // Also a plain View, so any view type is accepted for this id.
    target.gdMarginV = Utils.findRequiredView(source, R.id.gdMarginV, "field 'gdMarginV'");
    target.gdLiveTv = Utils.findRequiredViewAsType(source, R.id.gdLiveTv, "field 'gdLiveTv'", TextView.class);
    target.gdTitleTv = Utils.findRequiredViewAsType(source, R.id.gdTitleTv, "field 'gdTitleTv'", TextView.class);
    target.gdSubtitleTv = Utils.findRequiredViewAsType(source, R.id.gdSubtitleTv, "field 'gdSubtitleTv'", TextView.class);
    target.gdHoursTv = Utils.findRequiredViewAsType(source, R.id.gdHoursTv, "field 'gdHoursTv'", TextView.class);
    target.gdHrsTv = Utils.findRequiredViewAsType(source, R.id.gdHrsTv, "field 'gdHrsTv'", TextView.class);
    target.gdClockSeparatorTv = Utils.findRequiredViewAsType(source, R.id.gdClockSeparatorTv, "field 'gdClockSeparatorTv'", TextView.class);
    target.gdMinutesTv = Utils.findRequiredViewAsType(source, R.id.gdMinutesTv, "field 'gdMinutesTv'", TextView.class);
    target.gdMinsTv = Utils.findRequiredViewAsType(source, R.id.gdMinsTv, "field 'gdMinsTv'", TextView.class);
    target.gdSecsTv = Utils.findRequiredViewAsType(source, R.id.gdSecsTv, "field 'gdSecsTv'", TextView.class);
    target.gdClockSecondsSeparatorTv = Utils.findRequiredViewAsType(source, R.id.gdClockSecondsSeparatorTv, "field 'gdClockSecondsSeparatorTv'", TextView.class);
    target.gdSecondsTv = Utils.findRequiredViewAsType(source, R.id.gdSecondsTv, "field 'gdSecondsTv'", TextView.class);
    target.gdStartingSoonTv = Utils.findRequiredViewAsType(source, R.id.gdStartingSoonTv, "field 'gdStartingSoonTv'", TextView.class);
    // The four first-use layouts come from ids named live_moment_fue_*, while the fields are named
    // fue*. A rename on either side has to keep this pairing.
    target.fueLayout = Utils.findRequiredViewAsType(source, R.id.live_moment_fue_layout, "field 'fueLayout'", ConstraintLayout.class);
    target.fueStep1Layout = Utils.findRequiredViewAsType(source, R.id.live_moment_fue_step1_layout, "field 'fueStep1Layout'", ConstraintLayout.class);
    target.fueStep2Layout = Utils.findRequiredViewAsType(source, R.id.live_moment_fue_step2_layout, "field 'fueStep2Layout'", ConstraintLayout.class);
    target.fueStep3Layout = Utils.findRequiredViewAsType(source, R.id.live_moment_fue_step3_layout, "field 'fueStep3Layout'", ConstraintLayout.class);
    target.playHintBg = Utils.findRequiredViewAsType(source, R.id.playHintBg, "field 'playHintBg'", ImageView.class);
    target.playHintTv = Utils.findRequiredViewAsType(source, R.id.playHintTv, "field 'playHintTv'", TextView.class);
    target.allowContactsLayout = Utils.findRequiredViewAsType(source, R.id.allowContactsLayout, "field 'allowContactsLayout'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MomentsFragment target = this.target;
    // A second call throws because the target was already cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so even if clearing fails partway, a
    // later call still reports the binding as cleared.
    this.target = null;

    // Every field set in the constructor is nulled here, so the fragment keeps no views once
    // unbind returns.
    target.liveRecyclerView = null;
    target.mHistoryRecyclerView = null;
    target.mOnlineFriendsRecyclerView = null;
    target.userProfileImageView = null;
    target.userUsername = null;
    target.schoolRankingImage = null;
    target.profileCardView = null;
    target.goLiveIv = null;
    target.friendRequestBadgeTv = null;
    target.liveSectionTitle = null;
    target.liveSectionTitleTv = null;
    target.historySectionTitleTv = null;
    target.gdBanner = null;
    target.gdRightIcon = null;
    target.gdJoinIv = null;
    target.gdJoinTv = null;
    target.gdMarginV = null;
    target.gdLiveTv = null;
    target.gdTitleTv = null;
    target.gdSubtitleTv = null;
    target.gdHoursTv = null;
    target.gdHrsTv = null;
    target.gdClockSeparatorTv = null;
    target.gdMinutesTv = null;
    target.gdMinsTv = null;
    target.gdSecsTv = null;
    target.gdClockSecondsSeparatorTv = null;
    target.gdSecondsTv = null;
    target.gdStartingSoonTv = null;
    target.fueLayout = null;
    target.fueStep1Layout = null;
    target.fueStep2Layout = null;
    target.fueStep3Layout = null;
    target.playHintBg = null;
    target.playHintTv = null;
    target.allowContactsLayout = null;
  }
}
