/*
 * Fills PlayerFragment's view fields from the inflated layout and routes clicks on the skip text
 * to onCancel, then undoes both on unbind. The clicked view is kept in a field of its own so
 * unbind can remove the listener after nulling the fragment's fields. A second unbind throws
 * IllegalStateException.
 */
package com.tallevex.carmen.ui;

import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.tallevex.carmen.R;

public class PlayerFragment_ViewBinding implements Unbinder {
  private PlayerFragment target;

  /**
   * Kept apart from target.skipTextView because unbind nulls that field before it clears the
   * listener.
   */
  private View skipTextViewView;

  public PlayerFragment_ViewBinding(final PlayerFragment target, View source) {
    this.target = target;

    View view;
    target.videoFrame = Utils.findRequiredViewAsType(source, R.id.videoFrame, "field 'videoFrame'", AspectRatioFrameLayout.class);
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surfaceView, "field 'surfaceView'", SurfaceView.class);
    target.timerTextView = Utils.findRequiredViewAsType(source, R.id.timerTextView, "field 'timerTextView'", TextView.class);
    // Looked up as a plain View first, since the same view is both the bound field and the click
    // target, and only then cast to TextView.
    view = Utils.findRequiredView(source, R.id.skipTextView, "field 'skipTextView' and method 'onCancel'");
    target.skipTextView = Utils.castView(view, R.id.skipTextView, "field 'skipTextView'", TextView.class);
    skipTextViewView = view;
    // DebouncingOnClickListener ignores rapid repeated clicks, so a quick double tap calls
    // onCancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    target.loadingProgressLayout = Utils.findRequiredViewAsType(source, R.id.progressLayout, "field 'loadingProgressLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoFrame = null;
    target.surfaceView = null;
    target.timerTextView = null;
    target.skipTextView = null;
    target.loadingProgressLayout = null;

    skipTextViewView.setOnClickListener(null);
    skipTextViewView = null;
  }
}
