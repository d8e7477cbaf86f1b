/*
 * Does the same lookup as the SoundsAdapter binding, but for SoundsRecyclerAdapter.ViewHolder.
 * ButterKnife.bind in that holder's constructor finds this class by name and runs its constructor,
 * and the class keeps the target until unbind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class SoundsRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SoundsRecyclerAdapter.ViewHolder target;

  public SoundsRecyclerAdapter$ViewHolder_ViewBinding(SoundsRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.soundItemButton = Utils.findRequiredViewAsType(source, R.id.sound_item_button, "field 'soundItemButton'", ImageButton.class);
    target.soundLocked = Utils.findRequiredViewAsType(source, R.id.sound_locked, "field 'soundLocked'", ImageView.class);
  }

  @Override
  public void unbind() {
    SoundsRecyclerAdapter.ViewHolder target = this.target;
    // Unbinding twice throws, because the first call already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.soundItemButton = null;
    target.soundLocked = null;
  }
}
