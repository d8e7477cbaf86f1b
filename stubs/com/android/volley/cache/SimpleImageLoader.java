/*
 * Stand-in for the Volley fork's SimpleImageLoader (com.android.volley.cache), which no registry
 * serves; written from the app's calls (flushCache) and what ui.NetworkImageView needs.
 */
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

/** Fetches images through a RequestQueue and keeps the decoded bitmaps in a memory cache. */
public class SimpleImageLoader {

    private final RequestQueue mRequestQueue;
    private final LruCache<String, Bitmap> mMemoryCache;

    public SimpleImageLoader(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
        mMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Hands the bitmap of url to the listener: at once when cached (and then returns null), else
     * on the main thread once fetched, through the returned request (cancel it to drop the reply).
     */
    public Request<Bitmap> get(final String url, final Response.Listener<Bitmap> listener,
                               Response.ErrorListener errorListener) {
        Bitmap cached = mMemoryCache.get(url);
        if (cached != null) {
            listener.onResponse(cached);
            return null;
        }
        return mRequestQueue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                mMemoryCache.put(url, bitmap);
                listener.onResponse(bitmap);
            }
        }, errorListener));
    }

    /** Drops every cached bitmap. */
    public void flushCache() {
        mMemoryCache.evictAll();
    }

    private static class ImageRequest extends Request<Bitmap> {

        private final Response.Listener<Bitmap> mListener;

        ImageRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            mListener = listener;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length);
            if (bitmap == null) {
                return Response.error(new ParseError(new IllegalArgumentException("Not an image: " + response.data.length + " bytes")));
            }
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Bitmap response) {
            mListener.onResponse(response);
        }
    }
}
