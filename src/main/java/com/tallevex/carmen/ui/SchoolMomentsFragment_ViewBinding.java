/*
 * Connects a SchoolMomentsFragment to its inflated layout with Butter Knife. The fragment creates
 * this binding in onCreateView and calls unbind in onDestroyView. The constructor fills the header
 * fields and the moments list field from required views. It hooks the back button and the header
 * to onBackButtonClicked and onChannelDetailsLayoutClicked through debouncing listeners. After
 * unbind, the fragment's null checks in updateChannelDynamicData skip the cleared count views.
 */
package com.tallevex.carmen.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class SchoolMomentsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and the first unbind, and used there to reject a second
   * call.
   */
  private SchoolMomentsFragment target;

  /**
   * Holds the back button as a View only so its listener can be removed in unbind.
   */
  private View backButtonView;

  private View channelDetailsLayoutView;

  public SchoolMomentsFragment_ViewBinding(final SchoolMomentsFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no channelMomentsRecyclerView or it is not a RecyclerView, so the
    // layout and the field must match.
    target.mChannelMomentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.channelMomentsRecyclerView, "field 'mChannelMomentsRecyclerView'", RecyclerView.class);
    // A single lookup serves both the field cast and the listener, so both refer to the same view.
    view = Utils.findRequiredView(source, R.id.channelDetailsBackButton, "field 'backButton' and method 'onBackButtonClicked'");
    target.backButton = Utils.castView(view, R.id.channelDetailsBackButton, "field 'backButton'", ImageButton.class);
    backButtonView = view;
    // Debouncing ignores a repeat click before the first is handled, so a fast double tap calls
    // onBackPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.channelAndSchoolDetailsLayout, "field 'channelDetailsView' and method 'onChannelDetailsLayoutClicked'");
    target.channelDetailsView = Utils.castView(view, R.id.channelAndSchoolDetailsLayout, "field 'channelDetailsView'", RelativeLayout.class);
    channelDetailsLayoutView = view;
    // Header clicks reach onChannelDetailsLayoutClicked, which has an empty body in the fragment,
    // so they do nothing.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onChannelDetailsLayoutClicked();
      }
    });
    target.channelImageView = Utils.findRequiredViewAsType(source, R.id.channelAndSchoolDetailsImage, "field 'channelImageView'", ImageView.class);
    target.channelFollowersCountView = Utils.findRequiredViewAsType(source, R.id.channelDetailsFollowersCount, "field 'channelFollowersCountView'", TypefacedTextView.class);
    target.channelNameView = Utils.findRequiredViewAsType(source, R.id.channelAndSchoolDetailsName, "field 'channelNameView'", TypefacedTextView.class);
    target.channelIsFeatured = Utils.findRequiredViewAsType(source, R.id.channelDetailsIsFeatured, "field 'channelIsFeatured'", TypefacedTextView.class);
    target.channelOwnerAvatar = Utils.findRequiredViewAsType(source, R.id.schoolDetailsOwnerAvatar, "field 'channelOwnerAvatar'", ImageView.class);
    target.channelOwnerView = Utils.findRequiredViewAsType(source, R.id.schoolAndChannelDetailsOwner, "field 'channelOwnerView'", TypefacedTextView.class);
    target.channelMomentsCountView = Utils.findRequiredViewAsType(source, R.id.schoolAndChannelDetailsMomentsCount, "field 'channelMomentsCountView'", TypefacedTextView.class);
    target.channelDescriptionView = Utils.findRequiredViewAsType(source, R.id.channelDetailsDescription, "field 'channelDescriptionView'", TypefacedTextView.class);
  }

  @Override
  public void unbind() {
    SchoolMomentsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so a later unbind throws at the check above.
    this.target = null;

    target.mChannelMomentsRecyclerView = null;
    target.backButton = null;
    target.channelDetailsView = null;
    target.channelImageView = null;
    target.channelFollowersCountView = null;
    target.channelNameView = null;
    target.channelIsFeatured = null;
    target.channelOwnerAvatar = null;
    target.channelOwnerView = null;
    target.channelMomentsCountView = null;
    target.channelDescriptionView = null;

    // The listeners capture the fragment; removing them keeps the detached views from holding it.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    channelDetailsLayoutView.setOnClickListener(null);
    channelDetailsLayoutView = null;
  }
}
