package com.adobe.fmdita.service;

import java.util.UUID;

/**
 * Creates jobs and finds them again by id.
 */
public interface JobManager {

	Job createNewJob();

	/**
	 * The caller's id is used, so getJob finds the job by that id.
	 */
	Job createNewJob(UUID jobId);

	/**
	 * The job of that id, or null when it is unknown.
	 */
	Job getJob(UUID id);
}
