package com.tallevex.carmen.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This job is responsible for cleaning the moment previews.
 * It removes all files from the cached images directory except gif files.
 */
public class CleanMomentImageJob extends Job {

    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    private final int id;

    /**
     * Creates a new instance.
     */
    public CleanMomentImageJob() {
        // No network requirement, because this job only touches files in the app cache.
        super(new Params(Priority.HIGH).persist().groupBy("moment_image"));
        this.id = jobCounter.incrementAndGet();
    }

    @Override
    public void onAdded() {
        // nothing to do
    }

    @Override
    public void onRun() throws Throwable {

        if (this.id != CleanMomentImageJob.jobCounter.get()) {
            // abort if there is a newer job
            return;
        }

        final File directory = new File(this.getApplicationContext().getCacheDir(), "images");
        // Creating the directory first lets the listing below also run when nothing has been
        // cached yet.
        directory.mkdirs();

        if (directory.isDirectory()) {
            for (final File f : directory.listFiles()) {
                // The suffix check is case-sensitive, so a ".GIF" file is deleted. A failed delete
                // is ignored.
                if (!f.getName().endsWith(".gif")) {
                    f.delete();
                }
            }
        }
    }

    @Override
    protected void onCancel() {
        // nothing to do
    }

    /**
     * Retries after 1 s, 2 s, 4 s and so on, doubling per failed run.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // reschedule the job exponentially
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
