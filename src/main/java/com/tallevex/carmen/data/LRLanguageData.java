/*
 * Describes one language as a code, a display name and a preference int, with fromCursor filling
 * all three from a cursor row. The preference is stored as an ordinal of LangPreference, and
 * isLanguagePreferred compares against that ordinal.
 */
package com.tallevex.carmen.data;

import android.database.Cursor;

import com.tallevex.carmen.utils.Log;

public class LRLanguageData {
    public static final String TAG = LRChannelData.class.getSimpleName();

    public enum LangPreference {
        DEFAULT,
        NOT_PREFERRED,
        PREFERRED
    }

    private String languageCode;

    private String languageName;

    /**
     * The stored value is an ordinal: 0 means DEFAULT, 1 NOT_PREFERRED and 2 PREFERRED. Reordering
     * the enum would change the meaning of stored ints.
     */
    private int preferred = LangPreference.DEFAULT.ordinal();

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public int getPreference() {
        return preferred;
    }

    public void setPreference(int preferred) {
        this.preferred = preferred;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    /**
     * Returns true only when the stored value is 2, the ordinal of PREFERRED.
     */
    public boolean isLanguagePreferred() {
        return preferred == LangPreference.PREFERRED.ordinal();
    }

    /**
     * A null cursor yields an object with null code and name and the DEFAULT preference, plus a
     * debug log entry.
     */
    public static LRLanguageData fromCursor(Cursor c) {
        LRLanguageData languageData = new LRLanguageData();

        if (c != null) {
            languageData.setLanguageCode(c.getString(c.getColumnIndex("languageCode")));
            languageData.setLanguageName(c.getString(c.getColumnIndex("languageName")));
            languageData.setPreference(c.getInt(c.getColumnIndex("preference")));
        }else
        {
            Log.d(TAG, "no data");
        }

        return languageData;
    }
}
