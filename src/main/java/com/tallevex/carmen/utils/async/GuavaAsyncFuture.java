/*
 * Adapts a Guava ListenableFuture to the AsyncFuture interface. onComplete registers an inner
 * adapter through Futures.addCallback, which joins Guava's separate success and failure callbacks
 * into one AsyncCallback call on the given executor. On success the error argument is null; on
 * failure the result argument is null.
 */
package com.tallevex.carmen.utils.async;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public class GuavaAsyncFuture<T> implements AsyncFuture<T> {

    private final ListenableFuture<T> future;

    public GuavaAsyncFuture(ListenableFuture<T> future) {
        this.future = future;
    }

    @Override
    public com.google.common.util.concurrent.ListenableFuture<T> listenableFuture() {
        return future;
    }

    /**
     * Package-private factory that does the same as the public constructor.
     */
    static <T> AsyncFuture<T> create(ListenableFuture<T> future) {
        return new GuavaAsyncFuture<T>(future);
    }



    @Override
    public void onComplete(AsyncCallback<T> callback, Executor executor) {
        Futures.addCallback(future, new OnCompleteAdapter(callback), executor);
    }



    /**
     * On success with a null result, the callback receives two nulls, so callers must test the
     * error argument, not the result, to tell success from failure.
     */
    private class OnCompleteAdapter implements FutureCallback<T> {


        private final AsyncCallback<T> callback;

        OnCompleteAdapter(AsyncCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(T result) {
            callback.onComplete(null, result);
        }

        @Override
        public void onFailure(Throwable t) {
            callback.onComplete(t, null);
        }
    }

}
