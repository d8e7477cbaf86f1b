/*
 * Stand-in for the Volley fork's HttpHeaderParser (com.android.volley.toolbox), which no registry
 * serves; written from the app's calls.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Map;

public class HttpHeaderParser {

    /** The charset named in Content-Type, else UTF-8 (the app's replies are JSON). */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = header(headers, "Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        // Volley's one-argument parseCharset falls back to ISO-8859-1 instead.
        return "UTF-8";
    }

    /** The body, ETag and freshness (Cache-Control max-age; none for no-cache/no-store) of a reply. */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        entry.etag = header(response.headers, "ETag");
        long now = System.currentTimeMillis();
        entry.ttl = now;
        String cacheControl = header(response.headers, "Cache-Control");
        if (cacheControl != null) {
            for (String directive : cacheControl.split(",")) {
                directive = directive.trim();
                // Volley's parser returns null for these, while this stub returns an entry that is
                // already stale.
                if (directive.equals("no-cache") || directive.equals("no-store")) {
                    entry.ttl = now;
                    break;
                }
                if (directive.startsWith("max-age=")) {
                    try {
                        // Volley's parser also reads Expires and stale-while-revalidate, while
                        // this stub reads only max-age.
                        entry.ttl = now + Long.parseLong(directive.substring(8)) * 1000;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return entry;
    }

    private static String header(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
