package com.tallevex.carmen.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.cache.SimpleImageLoader;

/**
 * The app's HTTP request queues and image loader. Requests go to the main queue; a batch of
 * requests sent together (one per school, say) goes to its own queue, so it does not hold up the
 * rest.
 */
public class VolleySingleton {

    private static VolleySingleton instance;

    private final RequestQueue mRequestQueue;
    private final RequestQueue mMultipleRequestQueue;
    private final SimpleImageLoader mImageLoader;

    private VolleySingleton() {
        mRequestQueue = new RequestQueue(4);
        mRequestQueue.start();
        mMultipleRequestQueue = new RequestQueue(4);
        mMultipleRequestQueue.start();
        mImageLoader = new SimpleImageLoader(mRequestQueue);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public <T> void addToMultipleRequestQueue(Request<T> request) {
        mMultipleRequestQueue.add(request);
    }

    /**
     * Cancels the requests with this tag that have not been answered yet.
     */
    public void clearRequestQueue(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    public SimpleImageLoader getImageLoader() {
        return mImageLoader;
    }
}
