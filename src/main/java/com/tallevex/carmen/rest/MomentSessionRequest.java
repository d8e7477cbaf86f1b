package com.tallevex.carmen.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/**
 * Volley request that sends a MomentSessionEntity as JSON and parses the response body into the
 * same type.
 */
public class MomentSessionRequest extends EntityRequest<MomentSessionEntity, MomentSessionEntity> {

	/**
	 * @param tag Request tag.
	 * @param url Request URL.
	 * @param requestEntity Request's data (body) if any (usually for POST,PUT,PATCH).
	 * @param listener Response listener.
	 * @param errorListener Error listener.
	 */
	public MomentSessionRequest(final String tag, final String url, final MomentSessionEntity requestEntity,
								final Response.Listener<MomentSessionEntity> listener,
								final Response.ErrorListener errorListener) {
		super(tag, url, EntityRequest.DEFAULT_JSON_CONTENT_TYPE, requestEntity, MomentSessionEntity.class, listener, errorListener);

	}

	/**
	 * Only delegates to EntityRequest and adds no behavior.
	 */
	@Override
	protected void deliverResponse(final MomentSessionEntity response) {
		super.deliverResponse(response);
	}

	@Override
	protected Response<MomentSessionEntity> parseNetworkResponse(final NetworkResponse response) {
		return super.parseNetworkResponse(response);
	}
}
