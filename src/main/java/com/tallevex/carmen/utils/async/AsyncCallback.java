/*
 * Callback that receives either an error or a result when asynchronous work finishes.
 */
package com.tallevex.carmen.utils.async;

public interface AsyncCallback<T> {
    public void onComplete(Throwable error, T result);
}
