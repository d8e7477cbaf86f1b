/*
 * Asks SyncUtils to start a contact sync for the given account, with a flag that forces it, from a
 * persisted, network-bound job grouped under 'login'. Only the instance holding the highest id
 * runs; readObject keeps that true across relaunches.
 */
package com.tallevex.carmen.jobs;

import com.tallevex.carmen.sync.SyncUtils;
import com.tallevex.carmen.utils.Log;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TriggerSyncContactsJob extends Job {
	public static final String TAG = TriggerSyncContactsJob.class.getSimpleName();
	private static final AtomicInteger jobCounter = new AtomicInteger(0);
	private final int id;
	private final String mAccountName;
	private boolean forceContactSync;

	public TriggerSyncContactsJob(final String aAccountName, boolean forceContactSync) {
		super(createParams());
		this.id = jobCounter.incrementAndGet();
		this.mAccountName = aAccountName;
		this.forceContactSync = forceContactSync;
	}

	private static Params createParams() {
		final Params params = new Params(Priority.HIGH);
		params.requireNetwork();
		params.persist();
		params.groupBy("login");
		return params;
	}

	/**
	 * Java serialization calls this when a persisted job is read back; it raises the static
	 * counter to this job's id but never lowers it. Restoring ids 3 and 7 leaves the counter at 7,
	 * so job 3 skips and job 7 runs.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int current = jobCounter.get();
		// The compare-and-set retries if another thread moved the counter in between, and the loop
		// stops once the counter is at least id.
		while (current < id && !jobCounter.compareAndSet(current, id)) {
			current = jobCounter.get();
		}
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {

		if (id != jobCounter.get()) {
			return;
		}

		Log.d(TAG, "### TriggerSyncContactsJob onRun");
		SyncUtils.TriggerContactSync( mAccountName, forceContactSync );
	}

	@Override
	protected void onCancel() {
	}

	/**
	 * The delay doubles on each run: 1 s after the first failure, 2 s after the second, 4 s after
	 * the third.
	 */
	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable,
			int runCount, int maxRunCount) {

		// retry with exponential backoff starting at 1 second
		return RetryConstraint.createExponentialBackoff(runCount, 1000L);
	}

}
