/*
 * Stand-in for the Volley fork's Cache (com.android.volley), which no registry serves; written
 * from the app's calls: only Cache.Entry, as HttpHeaderParser.parseCacheHeaders returns it. The
 * queue keeps no cache of its own; Request.setShouldCache reaches HttpURLConnection's cache.
 */
package com.android.volley;

import java.util.Map;

public final class Cache {

    private Cache() {
    }

    /** What a reply says about its own caching. */
    public static class Entry {
        public byte[] data;
        public String etag;
        /** Time (System.currentTimeMillis) until which the reply is fresh. */
        public long ttl;
        public Map<String, String> responseHeaders;
    }
}
