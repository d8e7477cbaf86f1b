/*
 * Stand-in for the Volley fork's Request (com.android.volley), which no registry serves; written
 * from the app's calls and overrides (rest/EntityRequest, the jobs' JsonObjectRequests).
 */
package com.android.volley;

import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * One HTTP request run by a {@link RequestQueue}. Subclasses turn the reply into T in
 * parseNetworkResponse (on a worker thread) and hand it on in deliverResponse (on the main thread).
 */
public abstract class Request<T> implements Comparable<Request<?>> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    /** Higher priorities leave the queue first; equal ones in the order they were added. */
    public enum Priority {
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private Object mTag;
    private Priority mPriority = Priority.NORMAL;
    private boolean mShouldCache = true;
    private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(10000, 1, 1f);
    private volatile boolean mCanceled;
    private int mSequence;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = errorListener;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public Priority getPriority() {
        return mPriority;
    }

    /** Whether the HTTP layer may answer from, and store in, its response cache. */
    public void setShouldCache(boolean shouldCache) {
        mShouldCache = shouldCache;
    }

    boolean shouldCache() {
        return mShouldCache;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** A cancelled request is not sent if still waiting, and delivers nothing. */
    public void cancel() {
        mCanceled = true;
    }

    boolean isCanceled() {
        return mCanceled;
    }

    int getMethod() {
        return mMethod;
    }

    String getUrl() {
        return mUrl;
    }

    void setSequence(int sequence) {
        mSequence = sequence;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Form fields sent as the body when getBody is not overridden; none by default. */
    protected Map<String, String> getParams() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The URL-encoded params, or null when there are none. */
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return encoded.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int compareTo(Request<?> other) {
        int byPriority = other.getPriority().ordinal() - getPriority().ordinal();
        return byPriority != 0 ? byPriority : mSequence - other.mSequence;
    }
}
