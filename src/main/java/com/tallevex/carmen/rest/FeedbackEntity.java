/*
 * Immutable feedback record holding id, version, device model, rating, comment and source, all
 * fixed in the constructor. It has no getters, so it reaches the server through Gson reflection
 * over its private fields, for example in EntityRequest's request Gson. toString lists the same
 * six fields in a different order.
 */
package com.tallevex.carmen.rest;

public class FeedbackEntity {

    private final String id;
    private final String version;
    private final String model;
    private final int    rating;
    private final String comment;
    private final String source;

    public FeedbackEntity(String id,
                          String version,
                          String model,
                          int rating,
                          String comment,
                          String source) {

        this.id = id;
        this.version = version;
        this.model = model;
        this.rating = rating;
        this.comment = comment;
        this.source = source;
    }


    @Override
    public String toString() {
        return "FeedbackEntity{" +
                "id='" + id + '\'' +
                ", model='" + model + '\'' +
                ", rating=" + rating +
                ", source='" + source + '\'' +
                ", version='" + version + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }
}
