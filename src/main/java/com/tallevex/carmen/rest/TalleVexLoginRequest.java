/*
 * Login POST that serializes a TalleVexSessionRequestEntity and parses a
 * TalleVexSessionResponseEntity. Each of its two Gson instances registers only its entity's own
 * type adapter. The constructor and getBody log an error when the phone number is missing, but the
 * request is still sent unchanged. The overridden deliver and parse methods only delegate to
 * EntityRequest.
 */
package com.tallevex.carmen.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tallevex.carmen.utils.Log;

import java.nio.charset.Charset;

public class TalleVexLoginRequest extends EntityRequest<TalleVexSessionRequestEntity,
        TalleVexSessionResponseEntity> {

    private static final String TAG = TalleVexLoginRequest.class.getSimpleName();

    public TalleVexLoginRequest(String url,
                                final TalleVexSessionRequestEntity reqEntity,
                                Response.Listener<TalleVexSessionResponseEntity> listener,
                                Response.ErrorListener errorListener) {
        super("login",
                url,
                EntityRequest.DEFAULT_JSON_CONTENT_TYPE,
                reqEntity,
                TalleVexSessionResponseEntity.class,
                listener,
              errorListener,
              defaultReqGson(),
              defaultResGson());

        // The superclass has already serialized the body in config() by this point; this check
        // only logs.
        if (reqEntity.phoneNumber == null || reqEntity.phoneNumber.isEmpty()) {
            Log.e(TAG, "Missing reqEntity.phoneNumber in TalleVexLoginRequest: " + reqEntity.phoneNumber);
        }
    }

    @Override
    protected void deliverResponse(TalleVexSessionResponseEntity response) {
        super.deliverResponse(response);
    }

    @Override
    protected Response<TalleVexSessionResponseEntity> parseNetworkResponse(NetworkResponse response) {
        return super.parseNetworkResponse(response);
    }

    /**
     * Static because it is called inside the super(...) arguments, where no instance method may be
     * used.
     */
    private static Gson defaultReqGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TalleVexSessionRequestEntity.class,
                                        TalleVexSessionRequestEntity.typeAdapter);
        return gsonBuilder.create();
    }

    private static Gson defaultResGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TalleVexSessionResponseEntity.class,
                                        TalleVexSessionResponseEntity.typeAdapter);
        return gsonBuilder.create();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The content type is JSON, so super.getBody returns the UTF-8 bytes of the
        // adapter-written body.
        final String bodyStr = new String(super.getBody(), Charset.forName("utf-8"));
        Log.d(TAG,"### Body: " + bodyStr);
        // Parsed back with a plain reflective Gson, because the registered adapter's read returns
        // null. The phone number here is already stripped, so "+" alone becomes "" and is caught
        // by isEmpty.
        TalleVexSessionRequestEntity reqEntity = new Gson().fromJson(bodyStr, TalleVexSessionRequestEntity.class);
        if (reqEntity.phoneNumber == null || reqEntity.phoneNumber.isEmpty() || reqEntity.phoneNumber.equalsIgnoreCase("null")) {
            Log.e(TAG, "Missing reqBody.phoneNumber in TalleVexLoginRequest getBody: " + reqEntity.phoneNumber);
        }
        // Fetches the body again from the stored string, so the bytes sent match the bytes
        // checked.
        return super.getBody();
    }
}
