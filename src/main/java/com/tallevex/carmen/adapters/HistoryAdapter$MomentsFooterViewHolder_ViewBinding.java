/*
 * Binds the moments footer's text view by id and attaches to that same view a debounced click
 * listener that calls onMomentsFooterClicked. unbind undoes both and clears the target, and throws
 * IllegalStateException if the bindings are already cleared.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$MomentsFooterViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$MomentsFooterViewHolder target;

  /**
   * Kept so that unbind can remove the listener; it refers to the same view as footerTextView.
   */
  private View view2131297283;

  public HistoryAdapter$MomentsFooterViewHolder_ViewBinding(final HistoryAdapter$MomentsFooterViewHolder target, View source) {
    this.target = target;

    View view;
    // Throws with a message naming this field and method if the row has no view with this id.
    view = Utils.findRequiredView(source, R.id.moments_footer_tv, "field 'footerTextView' and method 'onMomentsFooterClicked'");
    target.footerTextView = Utils.castView(view, R.id.moments_footer_tv, "field 'footerTextView'", TypefacedTextView.class);
    view2131297283 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMomentsFooterClicked();
      }
    });
  }

  @Override
  public void unbind() {
    HistoryAdapter$MomentsFooterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.footerTextView = null;

    view2131297283.setOnClickListener(null);
    view2131297283 = null;
  }
}
