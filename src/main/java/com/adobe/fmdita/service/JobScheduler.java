package com.adobe.fmdita.service;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.sling.commons.scheduler.Job;

/**
 * Schedules and unschedules periodic jobs.
 */
public interface JobScheduler {

	/**
	 * Runs job with the config first at startDate, then every period seconds, times times in all
	 * (-1 for no end). Returns the id to unschedule it with.
	 */
	String Schedule(Job job, Map<String, Serializable> config, Date startDate, String jobTitle, String category,
			int times, long period);

	/**
	 * True when the job of that id was scheduled and is now removed.
	 */
	boolean Unschedule(String jobId);
}
