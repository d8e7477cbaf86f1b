/*
 * Stand-in for the Volley fork's ParseError (com.android.volley.error), which no registry serves;
 * written from the app's calls.
 */
package com.android.volley.error;

/** The reply came but could not be turned into the expected type. */
public class ParseError extends VolleyError {

    public ParseError(Throwable cause) {
        super(cause);
    }
}
