package com.tallevex.carmen.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/**
 * Volley request that posts a MomentSessionTokenEntity as JSON and parses the response body into
 * the same type.
 */
public class MomentSessionTokenRequest extends EntityRequest<MomentSessionTokenEntity, MomentSessionTokenEntity> {

	/**
	 * @param tag Request tag.
	 * @param url Request URL.
	 * @param requestEntity Request's data (body) if any (usually for POST,PUT,PATCH).
	 * @param listener Response listener.
	 * @param errorListener Error listener.
	 */
	public MomentSessionTokenRequest(final String tag, final String url, final MomentSessionTokenEntity requestEntity,
                                     final Response.Listener<MomentSessionTokenEntity> listener,
                                     final Response.ErrorListener errorListener) {
		// The class literal tells the base request which type to build from the response body.
		super(tag, url, EntityRequest.DEFAULT_JSON_CONTENT_TYPE, requestEntity, MomentSessionTokenEntity.class, listener, errorListener);

	}

	@Override
	protected void deliverResponse(final MomentSessionTokenEntity response) {
		super.deliverResponse(response);
	}

	@Override
	protected Response<MomentSessionTokenEntity> parseNetworkResponse(final NetworkResponse response) {
		return super.parseNetworkResponse(response);
	}
}
