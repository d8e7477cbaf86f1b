/*
 * Fills the two view fields of a SoundsAdapter$ViewHolder by id from a source view, and nulls them
 * again on unbind.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;

public class SoundsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SoundsAdapter$ViewHolder target;

  public SoundsAdapter$ViewHolder_ViewBinding(SoundsAdapter$ViewHolder target, View source) {
    this.target = target;

    // Throws if the id is missing from source or does not hold the requested view type.
    target.soundItemButton = Utils.findRequiredViewAsType(source, R.id.sound_item_button, "field 'soundItemButton'", ImageButton.class);
    target.soundLocked = Utils.findRequiredViewAsType(source, R.id.sound_locked, "field 'soundLocked'", ImageView.class);
  }

  @Override
  public void unbind() {
    SoundsAdapter$ViewHolder target = this.target;
    // The target is cleared before the fields, so a second unbind call throws instead of
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.soundItemButton = null;
    target.soundLocked = null;
  }
}
