/*
 * Keeps the preferred-languages table in step through the content resolver; each row is keyed by
 * language code and holds a preference stored as a LangPreference ordinal. Two check methods query
 * by code: one for presence, one for whether the stored preference is NOT_PREFERRED or DEFAULT.
 * The save methods combine these to choose between insert, update or no change, and
 * saveAllLanguages keeps any language stored with another preference as PREFERRED.
 * saveAllLanguages writes on a new thread, and getAllPreferredLanguageCodesList returns the codes
 * whose preference equals PREFERRED.
 */
package com.tallevex.carmen.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tallevex.carmen.data.LRLanguageData;
import com.tallevex.carmen.utils.Log;

import java.util.ArrayList;

/**
 *
 * Utils class to deal with preferred languages list
 */
public class LRProviderPreferredLangUtils {

    private static final String TAG = "LRProviderPreferredLangUtils";

    /**
     * Check to see if language with certain code exists
     */
    public static boolean isLanguageExistsByCode(Context context, String languageCode) {


        Cursor cursor = null;
        boolean isLangExists = false;

        // SQLite accepts == as equality; a null cursor is treated as the language being absent.
        cursor = context.getContentResolver().query(LRProvider.LRPreferredLanguages.CONTENT_URI, null, "languageCode==?",
                new String[]{languageCode}, null);

        if (cursor == null) {
            Log.d(TAG, "language doesn't exist in database for id" + languageCode);
        } else {
            isLangExists = (cursor.getCount() > 0);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isLangExists;
    }

    /**
     * Validate language is not preferred
     */
    public static boolean isLanguageNotPreferred(Context context, String languageCode) {
        Cursor cursor = null;
        // Stays false when the language has no row, so a missing language is not reported as not
        // preferred; callers pair this with isLanguageExistsByCode.
        boolean isNotPreferred = false;

        cursor = context.getContentResolver().query(LRProvider.LRPreferredLanguages.CONTENT_URI, null, "languageCode==?",
                new String[]{languageCode}, null);

        if (cursor == null) {
            Log.d(TAG, "language doesn't exist in database for id" + languageCode);
        } else {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int pref = cursor.getInt(cursor.getColumnIndex("preference"));
                // DEFAULT counts the same as NOT_PREFERRED here.
                isNotPreferred = pref == LRLanguageData.LangPreference.NOT_PREFERRED.ordinal() ||
                        pref == LRLanguageData.LangPreference.DEFAULT.ordinal();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isNotPreferred;
    }

    /**
     * Save an initial preferred language
     */
    public static void saveInitialPreferredLanguage(Context context, LRLanguageData languageData) {

        ContentValues mValues = new ContentValues();

        if (languageData == null || languageData.getLanguageCode() == null)
            return;

        mValues.put("preference", languageData.getPreference());
        mValues.put("languageCode", languageData.getLanguageCode());
        mValues.put("languageName", languageData.getLanguageName());

        // There are three outcomes. An existing row stored with neither NOT_PREFERRED nor DEFAULT
        // gets only its preference set to the incoming value. A missing row is inserted with all
        // three columns. An existing NOT_PREFERRED or DEFAULT row is left unchanged; for example,
        // stored DEFAULT with incoming PREFERRED changes nothing.
        if (isLanguageExistsByCode(context, languageData.getLanguageCode()) && !isLanguageNotPreferred(context, languageData.getLanguageCode())) {
            updateLanguagePreference(context, languageData.getLanguageCode(), languageData.getPreference());
        } else if (!isLanguageExistsByCode(context, languageData.getLanguageCode())) {
            context.getContentResolver().insert(LRProvider.LRPreferredLanguages.CONTENT_URI, mValues);
        }
    }

    /**
     * Update preference
     */
    public static void updateLanguagePreference(Context context, String languageCode, int preference) {
        ContentValues mValues = new ContentValues();

        Log.d(TAG, "updating lang preference lang code = " + languageCode + " and pref = " + preference);

        // A null code or negative preference is ignored; 0 and above are written as-is to every
        // row with that code.
        if (languageCode == null || preference < 0)
            return;

        mValues.put("preference", preference);

        int rowsUpdated = context.getContentResolver().update(LRProvider.LRPreferredLanguages.CONTENT_URI, mValues, "languageCode==?",
                new String[]{languageCode});
        Log.d(TAG, "updating lang preference rows effected = " + rowsUpdated);
    }

    /**
     * Save all supported languages by the system
     */
    public static void saveAllLanguages(final Context context, final ArrayList<LRLanguageData> languageData) {
        if (languageData == null)
            return;
        // The writes run on a new thread, so this returns before any row is saved, and the
        // caller's list is read on that thread after the return.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues mValues;

                for (LRLanguageData data : languageData) {
                    mValues = new ContentValues();
                    if (!isLanguageExistsByCode(context, data.getLanguageCode())) {
                        mValues.put("languageCode", data.getLanguageCode());
                        mValues.put("languageName", data.getLanguageName());
                        mValues.put("preference", data.getPreference());
                        context.getContentResolver().insert(LRProvider.LRPreferredLanguages.CONTENT_URI, mValues);
                    } else {
                        if (isLanguageExistsByCode(context, data.getLanguageCode())) {
                            // Rows stored as NOT_PREFERRED or DEFAULT take the incoming name and
                            // preference; for example, stored DEFAULT with incoming NOT_PREFERRED
                            // becomes NOT_PREFERRED.
                            if (isLanguageNotPreferred(context, data.getLanguageCode())) {
                                mValues.put("languageName", data.getLanguageName());
                                mValues.put("preference", data.getPreference());
                                context.getContentResolver().update(LRProvider.LRPreferredLanguages.CONTENT_URI, mValues, "languageCode==?",
                                        new String[]{data.getLanguageCode()});
                            } else {
                                mValues.put("languageName", data.getLanguageName());
                                // Any other stored preference is written as PREFERRED whatever the
                                // incoming value, while the name is refreshed from the new data.
                                mValues.put("preference", LRLanguageData.LangPreference.PREFERRED.ordinal());
                                context.getContentResolver().update(LRProvider.LRPreferredLanguages.CONTENT_URI, mValues, "languageCode==?",
                                        new String[]{data.getLanguageCode()});
                            }
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Gets preferred languages codes only
     */
    public static ArrayList<String> getAllPreferredLanguageCodesList(Context context) {

        Cursor cursor = null;

        ArrayList<String> prefLanguagesList = new ArrayList<>();

        // The ordinal is passed as a string because selection arguments are bound as strings.
        cursor = context.getContentResolver().query(LRProvider.LRPreferredLanguages.CONTENT_URI, null,
                "preference== ?", new String[]{String.valueOf(
                        LRLanguageData.LangPreference.PREFERRED.ordinal())}, null);

        if (cursor == null) {
            Log.d(TAG, "No Languages Enabled");
            return prefLanguagesList;
        } else {

            if (cursor.getCount() > 0) {

                Log.d(TAG, "Preferred languages count  = " + cursor.getCount());

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    String language = cursor.getString(cursor.getColumnIndex("languageCode"));

                    // Rows with a null code are skipped, so the list holds only non-null codes.
                    if (language != null) {
                        prefLanguagesList.add(language);
                    }
                    cursor.moveToNext();
                }
            }
        }

        // The cursor is non-null here because the null case returned above.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return prefLanguagesList;
    }
}
