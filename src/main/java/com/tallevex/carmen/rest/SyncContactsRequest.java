/*
 * Defines a Volley request that sends a SyncContactsRequestEntity as JSON and delivers a
 * SyncContactsResponseEntity to the listener. Every instance uses the same tag. It passes a plain
 * Gson and then a Gson that has ContactEntity's type adapter registered, so ContactEntity values
 * go through that adapter.
 */
package com.tallevex.carmen.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SyncContactsRequest extends EntityRequest<SyncContactsRequestEntity, SyncContactsResponseEntity> {

	private static final String VOLLEY_TAG = "sync_contacts";


	public SyncContactsRequest(final String url, final SyncContactsRequestEntity requestEntity,
                               final Response.Listener<SyncContactsResponseEntity> listener,
                               final Response.ErrorListener errorListener) {
		super(VOLLEY_TAG, url, EntityRequest.DEFAULT_JSON_CONTENT_TYPE, requestEntity, SyncContactsResponseEntity.class, listener, errorListener, new Gson(), defaultResGson());

	}


	/**
	 * Builds a new Gson on each constructor call, with ContactEntity mapped to its static
	 * typeAdapter.
	 */
	private static Gson defaultResGson() {
		final GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(ContactEntity.class, ContactEntity.typeAdapter);
		return builder.create();
	}

	/**
	 * Delegates unchanged to the superclass.
	 */
	@Override
	protected void deliverResponse(final SyncContactsResponseEntity response) {
		super.deliverResponse(response);
	}

	@Override
	protected Response<SyncContactsResponseEntity> parseNetworkResponse(final NetworkResponse response) {
		return super.parseNetworkResponse(response);
	}
}
