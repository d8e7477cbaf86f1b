/*
 * Stores a moment in the local content provider, picking the host or participant save from the
 * runtime type of the object given. A static reference holds the id passed to the last constructed
 * job. A job whose id equals the one passed just before it is marked a duplicate at construction
 * and does nothing when run. Jobs are persisted and grouped under "moment" but need no network.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.mqtt.MqttProto;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.tallevex.carmen.rest.MomentSessionEntity;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicReference;

public class SaveMomentJob extends Job {

    public static final String TAG = SaveMomentJob.class.getSimpleName();


    private Object momentObj;

    // id of the most recently created job; a job with the same id as the previous one is skipped
    private static final AtomicReference<String> jobId = new AtomicReference<>("");
    private final boolean isDup;

    public SaveMomentJob(Object momentObj, String momentObjId) {
        super(createParams());

        this.momentObj = momentObj;

        // getAndSet swaps atomically, so each constructor compares against exactly one
        // predecessor. Ids "a", "a", "b" mark only the second job as a duplicate, and a later "a"
        // would not be.
        String previousJobId = jobId.getAndSet(momentObjId);
        this.isDup = previousJobId.equals(momentObjId);
    }

    private static Params createParams() {
        final Params params = new Params(Priority.HIGH);
        params.persist();
        params.groupBy("moment");
        return params;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        if(isDup) return;

        // An object of any other type is neither saved nor logged.
        if (momentObj instanceof MqttProto.MomentProto) {

            // we are participant viewing other user moments
            LRProviderUtils.saveMomentForParticipant(CarmenApp.getContext(), (MqttProto.MomentProto) momentObj);

        } else if (momentObj instanceof MomentSessionEntity) {

            // we are the moment host viewing our own moments
            boolean isSuccess = LRProviderUtils.saveMomentForHost(CarmenApp.getContext(), (MomentSessionEntity) momentObj);

            Log.d(TAG, "isSuccess: " + isSuccess);
        }
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Asks the queue to re-run with exponential backoff from a 1000 ms base, keyed on
        // runCount.
        return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
