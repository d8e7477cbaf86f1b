/*
 * Fills the back button and the preferred-languages list of PreferredLanguagesFragment from the
 * inflated layout by id, and nulls both on unbind. The button type is the material library's
 * ImageButton rather than the framework's, so the lookup fails unless the layout uses that class.
 */
package com.tallevex.carmen.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.rey.material.widget.ImageButton;

public class PreferredLanguagesFragment_ViewBinding implements Unbinder {
  private PreferredLanguagesFragment target;

  public PreferredLanguagesFragment_ViewBinding(PreferredLanguagesFragment target, View source) {
    this.target = target;

    target.backButton = Utils.findRequiredViewAsType(source, R.id.backButton, "field 'backButton'", ImageButton.class);
    target.preferredLanguagesRecyclerView = Utils.findRequiredViewAsType(source, R.id.preferredLanguagesRecyclerView, "field 'preferredLanguagesRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PreferredLanguagesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.preferredLanguagesRecyclerView = null;
  }
}
