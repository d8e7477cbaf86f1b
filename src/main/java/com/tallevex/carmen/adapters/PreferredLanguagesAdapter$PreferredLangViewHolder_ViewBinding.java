/*
 * Looks up the three child views of a preferred-language row by id and stores them in the row
 * holder's fields. On unbind it clears those fields again, so the holder stops referencing the
 * views; the target field records whether unbinding has already happened, so it can happen only
 * once.
 */
package com.tallevex.carmen.adapters;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tallevex.carmen.R;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class PreferredLanguagesAdapter$PreferredLangViewHolder_ViewBinding implements Unbinder {
    private PreferredLanguagesAdapter.PreferredLangViewHolder target;

    public PreferredLanguagesAdapter$PreferredLangViewHolder_ViewBinding(PreferredLanguagesAdapter.PreferredLangViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if source has no view with that id or the view is not of the given
        // class, so the row layout must contain all three ids.
        target.languageTextView = Utils.findRequiredViewAsType(source, R.id.language_name, "field 'languageTextView'", TypefacedTextView.class);
        target.languageRelativeLayout = Utils.findRequiredViewAsType(source, R.id.language_root_layout, "field 'languageRelativeLayout'", RelativeLayout.class);
        target.languageSelectionRelativeLayout = Utils.findRequiredViewAsType(source, R.id.language_selection_root_layout, "field 'languageSelectionRelativeLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        PreferredLanguagesAdapter.PreferredLangViewHolder target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.languageTextView = null;
        target.languageRelativeLayout = null;
        target.languageSelectionRelativeLayout = null;
    }
}
