/*
 * A Glide RequestOptions subclass that overrides each builder method to return GlideOptions, so
 * chained calls keep this type. Each override calls the superclass method and casts the result.
 * The cast expects the superclass to return this instance or a clone of it.
 */
package com.tallevex.carmen.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} subclass for app.
 *
 * Each overridden option returns this type so that calls can be chained.
 */
@SuppressWarnings("unused")
public final class GlideOptions extends RequestOptions implements Cloneable {
    /**
     * Glide accepts multipliers from 0 to 1; for example, 0.5 loads the image at half the target
     * size.
     */
    @Override
    public GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses which of the original and transformed resources are written to and read from the
        // disk cache.
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override
    public GlideOptions placeholder(int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideOptions error(int resourceId) {
        return (GlideOptions) super.error(resourceId);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        // When true, the request neither reads from nor writes to the in-memory cache.
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideOptions override(int width, int height) {
        // Fixes the target size in pixels, in place of the size taken from the view.
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions signature(Key signature) {
        // Adds this key to the cache key, so changing it makes cached results for the same source
        // miss.
        return (GlideOptions) super.signature(signature);
    }

    @Override
    public GlideOptions clone() {
        // The copy made by Object.clone keeps the runtime class, which is why casting to
        // GlideOptions works.
        return (GlideOptions) super.clone();
    }

    @Override
    public <Y> GlideOptions set(Option<Y> option, Y y) {
        // Stores a value under an Option key; each key holds one value, so a second call with the
        // same key replaces the first.
        return (GlideOptions) super.set(option, y);
    }

    @Override
    public GlideOptions decode(Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @Override
    public GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    @Override
    public GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public GlideOptions apply(BaseRequestOptions<?> other) {
        // Merges the options set on other into this instance and returns it.
        return (GlideOptions) super.apply(other);
    }

    @Override
    public GlideOptions lock() {
        // After locking, a further change fails unless autoClone has been called, in which case
        // the change is made on a copy.
        return (GlideOptions) super.lock();
    }

    @Override
    public GlideOptions autoClone() {
        // Later changes go to a fresh copy, so a shared locked instance is never altered.
        return (GlideOptions) super.autoClone();
    }
}
