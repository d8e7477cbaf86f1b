/*
 * Stand-in for the Volley fork's DefaultRetryPolicy (com.android.volley), which no registry
 * serves; written from the app's calls and comments (the timeout grows by timeout * multiplier
 * on each retry: 10, 20, 40, 80 s for (10000, 3, 1f)).
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

/** Socket timeout of each attempt and how many times a request that got no reply is sent again. */
public class DefaultRetryPolicy {

    private int mCurrentTimeoutMs;
    private int mRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /** Readies the next attempt, or throws the error when no retry is left. */
    void retry(VolleyError error) throws VolleyError {
        mRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (mRetryCount > mMaxNumRetries) {
            throw error;
        }
    }
}
