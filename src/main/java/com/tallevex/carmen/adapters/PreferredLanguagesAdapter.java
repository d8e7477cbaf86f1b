/*
 * Shows language rows from a cursor in a RecyclerView, marks and colours the preferred ones, and
 * toggles a language's preference when its row is tapped. The cursor base class drives the
 * adapter: it creates holders by view type, passes each row's cursor to onBindViewHolder, and uses
 * isFooterViewHolder to tell footers apart. Each row builds an LRLanguageData from the cursor and
 * renders it. A tap writes the new preference through the provider utility and does not change the
 * row's views itself.
 */
package com.tallevex.carmen.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tallevex.carmen.R;
import com.tallevex.carmen.data.LRLanguageData;
import com.tallevex.carmen.provider.LRProviderPreferredLangUtils;
import com.tallevex.carmen.utils.ui.font.TypefacedTextView;

public class PreferredLanguagesAdapter extends BaseAbstractRecycleCursorAdapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mLayoutInflater;
    private Context mContext;

    public PreferredLanguagesAdapter(final Context context) {
        super(context, null);
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        final LRLanguageData languageData = LRLanguageData.fromCursor(cursor);
        ((PreferredLangViewHolder) viewHolder).render(languageData);
    }

    @Override
    public boolean isFooterViewHolder(RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof FooterViewHolder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 1 gets an empty footer holder. Every other type inflates a language row
        // without attaching it to the parent, because the RecyclerView attaches rows itself.
        if (viewType == 1) {
            return new FooterViewHolder();
        } else {
            return new PreferredLangViewHolder(mLayoutInflater.inflate(R.layout.language_list_item, viewGroup, false), this);
        }
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder footerViewHolder, int cursorSize) {
    }

    public class PreferredLangViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.language_name)
        TypefacedTextView languageTextView;

        @BindView(R.id.language_root_layout)
        RelativeLayout languageRelativeLayout;

        @BindView(R.id.language_selection_root_layout)
        RelativeLayout languageSelectionRelativeLayout;

        public PreferredLangViewHolder(View itemView, PreferredLanguagesAdapter preferredLanguagesAdapter) {
            super(itemView);
            // Fills the three @BindView fields from itemView; this must happen before render uses
            // them.
            ButterKnife.bind(this, itemView);
        }

        protected void render(final LRLanguageData languageData) {
            // Clearing first means a recycled row never keeps the previous language's name when
            // the new name is null or blank; for example "  " trims to length 0 and leaves the
            // text empty.
            languageTextView.setText("");
            final String languageName = languageData.getLanguageName();
            if (languageName != null && languageName.trim().length() > 0) {
                languageTextView.setText(languageName);
            }

            // Preferred rows show the selection layout and blue text. Other rows hide it with
            // GONE, which also removes its layout space, and use black text.
            if (languageData.isLanguagePreferred()) {
                languageSelectionRelativeLayout.setVisibility(View.VISIBLE);
                languageTextView.setTextColor(mContext.getResources().getColor(R.color.twitter_blue));
            } else {
                languageSelectionRelativeLayout.setVisibility(View.GONE);
                languageTextView.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            // Each render replaces the listener, so a tap on a recycled row acts on the language
            // the row currently shows.
            languageRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (languageData.isLanguagePreferred()) {
                        // Un-preferring is allowed only while more than one code is preferred.
                        // With exactly one preferred language, tapping it does nothing, so the
                        // last one cannot be deselected.
                        if (LRProviderPreferredLangUtils.getAllPreferredLanguageCodesList(mContext).size() > 1) {
                            // The preference is stored as the enum ordinal, so reordering the
                            // LangPreference constants would change what the stored values mean.
                            LRProviderPreferredLangUtils.updateLanguagePreference(mContext, languageData.getLanguageCode(), LRLanguageData.LangPreference.NOT_PREFERRED.ordinal());
                        }
                    } else {
                        LRProviderPreferredLangUtils.updateLanguagePreference(mContext, languageData.getLanguageCode(), LRLanguageData.LangPreference.PREFERRED.ordinal());
                    }
                }
            });
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder() {
            // The footer is backed by an empty View with no children, so it shows no content.
            super(new View(mContext));
        }
    }
}
