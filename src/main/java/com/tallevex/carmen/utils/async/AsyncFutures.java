/*
 * Factory for futures that callers complete by hand, built on the Guava-backed AsyncFuture types.
 */
package com.tallevex.carmen.utils.async;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class AsyncFutures {

    static {
        GuavaAsyncFuture.create(Futures.immediateFuture(null));
        new Function<AsyncFuture, ListenableFuture>() {
            @Override
            public ListenableFuture apply(AsyncFuture future) {
                if(future == null) {
                    return null;
                } else {
                    return future.listenableFuture();
                }
            }
        };
    }

    /**
     * Each call returns a new, independent future that stays pending until its owner calls
     * setValue or setError.
     */
    public static <T> SettableAsyncFuture<T> newSettableFuture() {
        return new SettableAsyncFuture<T>();
    }

}
