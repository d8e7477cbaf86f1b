/*
 * Stand-in for the Volley fork's NetworkResponse (com.android.volley), which no registry serves;
 * written from the app's calls.
 */
package com.android.volley;

import java.util.Map;

/** A raw HTTP reply: status code, body bytes and headers (header names match in any case). */
public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
