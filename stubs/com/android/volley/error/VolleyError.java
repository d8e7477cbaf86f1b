/*
 * Stand-in for the Volley fork's VolleyError (com.android.volley.error), which no registry serves;
 * written from the app's calls (public networkResponse, messages).
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

/** A failed request: networkResponse holds the server's reply (status and body), if one came. */
public class VolleyError extends Exception {

    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
