/*
 * Stand-in for the Volley fork's RequestQueue (com.android.volley), which no registry serves;
 * written for the app's VolleySingleton (add, cancel by tag).
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker threads take requests by priority, run them over HttpURLConnection and post the result
 * to the main thread, where the request's listeners get it.
 */
public class RequestQueue {

    private final PriorityBlockingQueue<Request<?>> mQueue = new PriorityBlockingQueue<Request<?>>();
    /** Requests added and not yet delivered, for cancelAll. */
    private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    private final AtomicInteger mSequence = new AtomicInteger();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Thread[] mWorkers;

    public RequestQueue(int threadPoolSize) {
        mWorkers = new Thread[threadPoolSize];
    }

    /** Starts the worker threads; requests added before wait until then. */
    public void start() {
        stop();
        for (int i = 0; i < mWorkers.length; i++) {
            mWorkers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "Volley-" + i);
            mWorkers[i].setDaemon(true);
            mWorkers[i].start();
        }
    }

    public void stop() {
        for (Thread worker : mWorkers) {
            if (worker != null) {
                worker.interrupt();
            }
        }
    }

    public <T> Request<T> add(Request<T> request) {
        request.setSequence(mSequence.incrementAndGet());
        synchronized (mCurrentRequests) {
            mCurrentRequests.add(request);
        }
        mQueue.add(request);
        return request;
    }

    /** Cancels every waiting or running request whose tag equals the given one. */
    public void cancelAll(Object tag) {
        synchronized (mCurrentRequests) {
            for (Request<?> request : mCurrentRequests) {
                if (tag != null && tag.equals(request.getTag())) {
                    request.cancel();
                }
            }
        }
    }

    private void finish(Request<?> request) {
        synchronized (mCurrentRequests) {
            mCurrentRequests.remove(request);
        }
    }

    private void work() {
        while (true) {
            Request<?> request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (request.isCanceled()) {
                finish(request);
            } else {
                dispatch(request);
            }
        }
    }

    private <T> void dispatch(final Request<T> request) {
        Response<T> response;
        try {
            response = request.parseNetworkResponse(HttpNetwork.perform(request));
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new VolleyError(e));
        }
        final Response<T> result = response;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(request);
                if (request.isCanceled()) {
                    return;
                }
                if (result.isSuccess()) {
                    request.deliverResponse(result.result);
                } else {
                    request.deliverError(result.error);
                }
            }
        });
    }
}
