/*
 * Fills an emoji keyboard grid in which each cell shows one Emojicon's text in an
 * EmojiconTextView; recycled cell views are reused through a ViewHolder stored in the view's tag.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tallevex.carmen.R;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.util.List;

public class EmojiKeyboardAdapter extends ArrayAdapter<Emojicon> {

    private boolean mUseSystemDefault = false;

    public EmojiKeyboardAdapter(Context context, List<Emojicon> data, boolean useSystemDefault) {
        super(context, R.layout.emojicon_item, data);
        this.mUseSystemDefault = useSystemDefault;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated cell needs the system-default flag, since the flag is the same for
        // every cell and a recycled cell already carries it.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.emoji_keyboard_item, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.emoji_icon);
            holder.icon.setUseSystemDefault(mUseSystemDefault);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every call, because a recycled cell still shows its previous emoji.
        Emojicon emoji = getItem(position);
        holder.icon.setText(emoji.getEmoji());
        return convertView;
    }

    static class ViewHolder {
        EmojiconTextView icon;
    }

}
