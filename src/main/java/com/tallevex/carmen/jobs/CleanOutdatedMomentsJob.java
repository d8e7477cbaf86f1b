package com.tallevex.carmen.jobs;

import com.tallevex.carmen.provider.LRProviderUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Removes outdated moments through LRProviderUtils. It needs no network and only the newest
 * instance, or one restored from storage, runs.
 */
public class CleanOutdatedMomentsJob extends Job {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    /**
     * Creates a new instance.
     */
    public CleanOutdatedMomentsJob() {
        super(new Params(Priority.HIGH).persist().groupBy("moment"));
        this.id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        // A later instance will do the same cleanup, so this one skips it.
        if (this.id < CleanOutdatedMomentsJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        // remove old moments
        LRProviderUtils.cleanOutdatedMoments(this.getApplicationContext());
    }

    @Override
    protected void onCancel() {
        // nothing to do
    }

    /**
     * Any exception from the cleanup is retried after 1 s, then 2 s, then 4 s.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // reschedule the job exponentially
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
