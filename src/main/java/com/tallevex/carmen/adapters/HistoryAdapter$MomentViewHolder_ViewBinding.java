/*
 * Wires a HistoryAdapter$MomentViewHolder to its row view. The constructor resolves nine required
 * views by id, casting each to its field's type. It then looks up the item_view view only to
 * attach a debounced click listener that calls onItemClick. unbind runs once: it clears the
 * target, nulls all nine fields and removes the listener, and throws IllegalStateException if
 * called again.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$MomentViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$MomentViewHolder target;

  /**
   * The item_view view, kept only so that unbind can detach its listener, since the holder has no
   * field for it.
   */
  private View view2131297261;

  public HistoryAdapter$MomentViewHolder_ViewBinding(final HistoryAdapter$MomentViewHolder target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view is not of the given class, so
    // a layout change that drops or retypes one of these views fails here, at bind time.
    target.momentPicView = Utils.findRequiredViewAsType(source, R.id.moment_pic_view, "field 'momentPicView'", ImageView.class);
    target.momentTagView = Utils.findRequiredViewAsType(source, R.id.moment_tag_view, "field 'momentTagView'", TextView.class);
    target.momentOriginatorAvatarView = Utils.findRequiredViewAsType(source, R.id.moment_originator_avatar_view, "field 'momentOriginatorAvatarView'", NetworkImageView.class);
    target.momentOriginatorNameView = Utils.findRequiredViewAsType(source, R.id.moment_originator_name_view, "field 'momentOriginatorNameView'", TypefacedTextView.class);
    target.momentStatusLayout = Utils.findRequiredViewAsType(source, R.id.moment_status_layout, "field 'momentStatusLayout'", RelativeLayout.class);
    target.momentStatusView = Utils.findRequiredViewAsType(source, R.id.moment_status_view, "field 'momentStatusView'", TypefacedTextView.class);
    target.momentViewerCount = Utils.findRequiredViewAsType(source, R.id.moment_viewer_count, "field 'momentViewerCount'", TypefacedTextView.class);
    target.momentHeartsCount = Utils.findRequiredViewAsType(source, R.id.moment_hearts_count, "field 'momentHeartsCount'", TypefacedTextView.class);
    target.momentPlayButtonLayout = Utils.findRequiredViewAsType(source, R.id.play_button_layout, "field 'momentPlayButtonLayout'", RelativeLayout.class);
    // The description mentions only the method because this view is looked up for its click alone.
    view = Utils.findRequiredView(source, R.id.item_view, "method 'onItemClick'");
    view2131297261 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemClick();
      }
    });
  }

  @Override
  public void unbind() {
    HistoryAdapter$MomentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.momentPicView = null;
    target.momentTagView = null;
    target.momentOriginatorAvatarView = null;
    target.momentOriginatorNameView = null;
    target.momentStatusLayout = null;
    target.momentStatusView = null;
    target.momentViewerCount = null;
    target.momentHeartsCount = null;
    target.momentPlayButtonLayout = null;

    // Detaching the listener drops the anonymous listener's reference to the holder.
    view2131297261.setOnClickListener(null);
    view2131297261 = null;
  }
}
