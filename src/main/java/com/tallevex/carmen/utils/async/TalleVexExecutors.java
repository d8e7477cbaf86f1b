package com.tallevex.carmen.utils.async;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executors for the async helpers.
 */
public class TalleVexExecutors {

    /**
     * Runs each task on the handler's thread.
     */
    public static Executor handlerExecutor(final Handler handler) {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }
}
