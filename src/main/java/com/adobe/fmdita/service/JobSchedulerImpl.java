/*
 * Schedules Sling scheduler jobs to start at a given date and repeat, naming each with a fresh id
 * so it can be unscheduled later. Schedule returns that id only when the scheduler accepts the
 * job, and Unschedule hands the same id back. The bind and unbind methods set and clear the
 * scheduler reference.
 */
package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;

/**
 * Schedules jobs with the Sling scheduler; a job's id is its scheduler name.
 */
@Component
@Service(JobScheduler.class)
public class JobSchedulerImpl implements JobScheduler {

	@Reference
	private Scheduler scheduler;

	@Override
	public String Schedule(Job job, Map<String, Serializable> config, Date startDate, String jobTitle, String category,
			int times, long period) {
		// The random UUID keeps ids apart even for the same category and title, e.g. "pub/Map
		// A/<uuid>".
		String jobId = category + "/" + jobTitle + "/" + UUID.randomUUID();
		// canRunConcurrently(false) keeps a run from starting while an earlier run of this job is
		// still going.
		ScheduleOptions options = scheduler.AT(startDate, times, period).config(config).name(jobId).canRunConcurrently(false);
		return scheduler.schedule(job, options) ? jobId : null;
	}

	@Override
	public boolean Unschedule(String jobId) {
		return scheduler.unschedule(jobId);
	}

	protected void bindScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(Scheduler scheduler) {
		// Clearing only on a matching instance keeps a replacement scheduler that was bound first.
		if (this.scheduler == scheduler) {
			this.scheduler = null;
		}
	}
}
