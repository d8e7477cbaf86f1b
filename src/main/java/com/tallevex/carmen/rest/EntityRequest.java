/*
 * Generic Volley POST request that turns a request entity into either a JSON body or form
 * parameters, depending on the content type, and parses the response body into the response class
 * with Gson. Both constructors store their arguments and then call config(), which picks body
 * versus parameters and sets priority, caching and retries. Volley later calls getHeaders, getBody
 * and getParams to send the request, then parseNetworkResponse and deliverResponse to hand the
 * result to the listener. Subclasses can pass their own Gson instances to apply custom type
 * adapters.
 */
package com.tallevex.carmen.rest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tallevex.carmen.utils.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * ## EntityRequest
 * A Generic Request for converting entity body to String with a Gson and getting object
 * response through a Gson
 *
 */

public class EntityRequest<T, V> extends Request<V> {

    private String mReqBody;
    private Map<String, String> mReqParams;
    private Gson mReqGson;
    private Gson mResGson;

    private T                    mReqEntity;
    private Class<V>             mResClazz;
    private Response.Listener<V> mListener;

    private static final String TAG = EntityRequest.class.getSimpleName();

    /**
     * Default content type for Json payloads.
     */
    public static final String DEFAULT_JSON_CONTENT_TYPE
            = String.format("application/json; charset=%s",
                            new Object[]{"utf-8"});


    /**
     * ## Request Priority
     * Priority values. Requests will be processed from higher priorities to lower priorities, in FIFO order
     */
    private final static Request.Priority DEFAULT_PRIORITY
            = Request.Priority.IMMEDIATE;
    /**
     * config() resets this to IMMEDIATE, so a different priority only sticks if setPriority is
     * called after construction.
     */
    private Request.Priority mPriority = DEFAULT_PRIORITY;

    @Override
    public Request.Priority getPriority() {
        return mPriority;
    }

    @Override
    public void setPriority(Request.Priority priority) {
        mPriority = priority;
    }

    /**
     * The field initializer runs before the constructor body, which always overwrites it. A null
     * contentType makes config() throw on contains().
     */
    private String mReqContentType = DEFAULT_JSON_CONTENT_TYPE;

    /**
     * Round-trips the entity through JSON with a plain Gson, so custom adapters are ignored here.
     * Numbers and booleans come back as strings (5 becomes "5"), but nested objects or arrays fail
     * to parse as string values.
     */
    private Map<String, String> getMapFromObject(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public EntityRequest(String tag,
                         String url,
                         String contentType,
                         T reqEntity,
                         Class<V> resClazz,
                         Response.Listener<V> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mReqContentType = contentType;
        mReqGson = new Gson();
        mResGson = new Gson();
        mReqEntity = reqEntity;
        mResClazz = resClazz;
        mListener = listener;
        setTag(tag);
        config();
    }

    public EntityRequest(String tag,
                         String url,
                         String contentType,
                         T reqEntity,
                         Class<V> resClazz,
                         Response.Listener<V> listener,
                         Response.ErrorListener errorListener,
                         Gson reqGson,
                         Gson resGson) {
        super(Method.POST, url, errorListener);
        mReqContentType = contentType;
        mReqGson = reqGson;
        mResGson = resGson;
        mReqEntity = reqEntity;
        mResClazz = resClazz;
        mListener = listener;
        setTag(tag);
        config();
    }

    public void config() {
        // The choice is a substring test, e.g. "application/json; charset=utf-8" gives a JSON
        // body, while "application/x-www-form-urlencoded" gives form parameters.
        if (mReqContentType.contains("json")) {
            mReqParams = null;
            mReqBody = mReqGson.toJson(mReqEntity);
        } else {
            mReqParams = getMapFromObject(mReqEntity);
            mReqBody = null;
        }
        setPriority(DEFAULT_PRIORITY);
        setShouldCache(false);
        // 10000 ms timeout, 3 retries and a backoff multiplier of 1.0, so each of up to four
        // attempts keeps the same 10-second timeout.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                                              3,
                                              1.0F));
    }

    @Override
    protected void deliverResponse(V response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<V> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the response headers; the raw body is logged
            // before parsing.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG,"Raw Response: " + body);
            // Only encoding and JSON syntax failures become a ParseError that reaches the error
            // listener; other runtime exceptions propagate to Volley.
            return Response.success(mResGson.fromJson(body, mResClazz),
                                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        return mReqContentType;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", mReqContentType);
        return params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // For JSON requests mReqParams is null, so the base class parameters apply instead.
        return mReqParams == null ? super.getParams() : mReqParams;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A JSON body is sent as UTF-8 bytes. With no body string, the base class builds the
            // body from getParams, form-encoded.
            return mReqBody == null ? super.getBody() : mReqBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                          new Object[]{mReqBody, "utf-8"});
            return null;
        }
    }
}
