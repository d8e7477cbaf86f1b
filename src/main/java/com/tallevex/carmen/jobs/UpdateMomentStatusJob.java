package com.tallevex.carmen.jobs;

import com.tallevex.carmen.data.MomentStatus;
import com.tallevex.carmen.provider.LRProviderUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Writes a moment's status to the local provider. It needs no network, only persistence.
 */
public class UpdateMomentStatusJob extends Job
{
	// This job should be persisted in case the application exits before job completion.

	private static final AtomicReference<String> jobId = new AtomicReference<String>("");

	private final String sessionId;
	private final MomentStatus targetStatus;
	private final boolean isDup;

	public UpdateMomentStatusJob(String sessionId, MomentStatus targetStatus)
	{
		super(createParams());

		this.sessionId = sessionId;
		this.targetStatus = targetStatus;

		String currentIdentifier = sessionId + targetStatus.toString();
		// Only the immediately previous job is compared. For A, A the second job is a duplicate;
		// for A, B, A the third is not. The check happens when the job is constructed, not when it
		// runs.
		String previousIdentifier = jobId.getAndSet(currentIdentifier);

		// a job for the same session and status was created right before this one
		isDup = previousIdentifier.equals(currentIdentifier);
	}

	private static Params createParams()
	{
		Params params = new Params(Priority.HIGH);
		params.persist();
		params.groupBy("moment");

		return params;
	}

	@Override
	public void onAdded()
	{
		// Job has been saved to disk.
	}

	@Override
	public void onRun() throws Throwable
	{
		// Job logic goes here.

		if (isDup)
		{
			// A duplicate still passes through the queue but changes nothing.
			return;
		}

		// ENDED ignores sessionId and ends every own live moment.
		if (this.targetStatus == MomentStatus.ENDED)
		{
			LRProviderUtils.updateAllOwnLiveMoments(getApplicationContext(), MomentStatus.ENDED);
		} else
		{
			LRProviderUtils.updateMomentStatus(getApplicationContext(), this.sessionId, this.targetStatus);
		}
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
	{
		// An error occurred in onRun.
		// Return value determines whether this job should retry running.

		return RetryConstraint.createExponentialBackoff(runCount, 1000L);
	}

	@Override
	protected void onCancel()
	{
		// Job has exceeded retry attempts or shouldReRunOnThrowable() has decided to cancel.
	}
}
