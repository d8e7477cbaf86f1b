/*
 * Stand-in for the Volley fork's Response (com.android.volley), which no registry serves; written
 * from the app's calls.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

/** The parsed result of a request, or the error that stopped it. */
public class Response<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    final T result;
    final Cache.Entry cacheEntry;
    final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<T>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<T>(null, null, error);
    }

    boolean isSuccess() {
        return error == null;
    }
}
