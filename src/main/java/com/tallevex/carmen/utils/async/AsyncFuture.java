/*
 * Asynchronous result that exposes its underlying Guava future and registers completion callbacks
 * to run on a given executor.
 */
package com.tallevex.carmen.utils.async;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public interface AsyncFuture<T> {

    ListenableFuture<T> listenableFuture();
    void onComplete(AsyncCallback<T> callback, Executor executor);
}
