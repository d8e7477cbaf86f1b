/*
 * Stand-in for the Volley fork's AuthFailureError (com.android.volley.error), which no registry
 * serves; written from the app's calls.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

/** The server refused the request's credentials (401/403). */
public class AuthFailureError extends VolleyError {

    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
