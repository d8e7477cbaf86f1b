/*
 * Binds the footer holder's text view by id and makes that same view the click target, so one
 * lookup serves both the field and the listener. unbind nulls the field, detaches the listener and
 * clears the target, and throws if it has already run.
 */
package com.tallevex.carmen.adapters;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class HistoryAdapter$ChannelsFooterViewHolder_ViewBinding implements Unbinder {
  private HistoryAdapter$ChannelsFooterViewHolder target;

  /**
   * Kept only so that unbind can detach the click listener.
   */
  private View view2131296588;

  public HistoryAdapter$ChannelsFooterViewHolder_ViewBinding(final HistoryAdapter$ChannelsFooterViewHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.footer_tv, "field 'footerTextView' and method 'onChannelsFooterClicked'");
    target.footerTextView = Utils.castView(view, R.id.footer_tv, "field 'footerTextView'", TypefacedTextView.class);
    view2131296588 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChannelsFooterClicked();
      }
    });
  }

  @Override
  public void unbind() {
    HistoryAdapter$ChannelsFooterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.footerTextView = null;

    view2131296588.setOnClickListener(null);
    view2131296588 = null;
  }
}
