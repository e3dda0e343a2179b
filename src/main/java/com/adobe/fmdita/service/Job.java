package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.JobCancelledException;

import java.util.UUID;

/**
 * A long-running task that can be asked to cancel; the task checks cancelIfRequired at safe points.
 */
public interface Job {

	/**
	 * Ends the running task when a cancel was requested on the job: marks it cancelled and
	 * throws JobCancelledException. A null job is never cancelled.
	 */
	static void cancelIfRequired(Job job) {
		if (job != null && job.isCancellationRequested()) {
			job.setCancelled();
			// The job is marked cancelled before throwing, so a catcher already sees isCancelled
			// true.
			throw new JobCancelledException();
		}
	}

	UUID getJobId();

	Boolean isCancellable();

	void setCancellable(Boolean cancellable);

	Boolean isCancellationRequested();

	/**
	 * This only requests a cancel. The task stops at its next cancelIfRequired check.
	 */
	void cancelJob();

	Boolean isCancelled();

	void setCancelled();

	Boolean isDone();

	void setDone(Boolean done);

	Boolean isFailed();

	void setFailed(Boolean failed);

	Boolean isTransactionable();

	void setTransactionable(Boolean isTransactionable);
}
