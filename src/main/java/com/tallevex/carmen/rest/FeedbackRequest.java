/*
 * Sends a FeedbackEntity as a JSON POST; both listeners are null, so no caller is told of success
 * or failure.
 */
package com.tallevex.carmen.rest;

public class FeedbackRequest extends EntityRequest<FeedbackEntity, Void> {

    public FeedbackRequest(String tag,
                           String url,
                           FeedbackEntity reqEntity) {
        super(tag,
              url,
              DEFAULT_JSON_CONTENT_TYPE,
              reqEntity,
              Void.class,
              null,
              null);
    }

}
