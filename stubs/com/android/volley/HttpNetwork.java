/*
 * Part of the stand-in for the Volley fork (com.android.volley), which no registry serves: sends
 * one Request over HttpURLConnection, following its retry policy.
 */
package com.android.volley;

import android.text.TextUtils;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class HttpNetwork {

    private HttpNetwork() {
    }

    /**
     * The reply for a 2xx status. Other statuses throw a VolleyError carrying the reply
     * (AuthFailureError for 401/403); a failure without reply (timeout, no connection) is retried
     * as the retry policy allows, then thrown.
     */
    static NetworkResponse perform(Request<?> request) throws VolleyError {
        DefaultRetryPolicy retryPolicy = request.getRetryPolicy();
        while (true) {
            try {
                return performOnce(request, retryPolicy.getCurrentTimeout());
            } catch (IOException e) {
                retryPolicy.retry(new VolleyError(e));
            }
        }
    }

    private static NetworkResponse performOnce(Request<?> request, int timeoutMs) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(request.shouldCache());
            boolean post = request.getMethod() == Request.Method.POST;
            // Any method other than POST goes out as GET, where Volley also sends PUT, DELETE and
            // the other methods.
            connection.setRequestMethod(post ? "POST" : "GET");
            byte[] body = post ? request.getBody() : null;
            if (body != null) {
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
            }
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int statusCode = connection.getResponseCode();
            if (statusCode == -1) {
                throw new IOException("No valid HTTP reply from " + request.getUrl());
            }
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                }
            }
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            NetworkResponse response = new NetworkResponse(statusCode, readAll(in), headers);
            // 401 and 403 are thrown at once here, while Volley first retries them as the retry
            // policy allows.
            if (statusCode == 401 || statusCode == 403) {
                throw new AuthFailureError(response);
            }
            // A 304 is thrown here like any other non-2xx status, where Volley answers it from its
            // own cache entry.
            if (statusCode < 200 || statusCode > 299) {
                throw new VolleyError(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }
}
