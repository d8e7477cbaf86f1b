/*
 * Stand-in for the Volley fork's VolleyLog (com.android.volley), which no registry serves;
 * written from the app's calls.
 */
package com.android.volley;

import android.util.Log;

import java.util.Locale;

public class VolleyLog {

    private static final String TAG = "Volley";

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, String.format(Locale.US, format, args));
    }
}
