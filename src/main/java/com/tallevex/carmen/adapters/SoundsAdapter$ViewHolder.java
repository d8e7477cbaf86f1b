/*
 * A plain View subclass holding two ButterKnife-bound views, a sound button and a lock icon, which
 * SoundsAdapter$ViewHolder_ViewBinding fills from a source view and clears on unbind.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;

import com.tallevex.carmen.R;

public class SoundsAdapter$ViewHolder extends View {

    @BindView(R.id.sound_item_button)
    ImageButton soundItemButton;

    @BindView(R.id.sound_locked)
    ImageView soundLocked;

    public SoundsAdapter$ViewHolder(Context context) {
        super(context);
    }
}
