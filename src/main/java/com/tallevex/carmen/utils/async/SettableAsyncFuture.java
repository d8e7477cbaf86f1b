/*
 * Future that is completed by hand. The same SettableFuture is handed to the superclass, so
 * listeners attach to it. It is also kept here, so setValue and setError complete it.
 */
package com.tallevex.carmen.utils.async;

import com.google.common.util.concurrent.SettableFuture;

public class SettableAsyncFuture<T> extends GuavaAsyncFuture<T> {
    private final SettableFuture<T> future;

    public SettableAsyncFuture() {
        this(SettableFuture.<T>create());
    }

    private SettableAsyncFuture(SettableFuture<T> resultFuture) {
        super(resultFuture);
        this.future = resultFuture;
    }

    public void setValue(T result) {
        future.set(result);
    }

    public void setError(Throwable t) {
        future.setException(t);
    }
}
