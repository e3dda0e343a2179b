package com.adobe.fmdita.jobs;

import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.JobManager;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * JobManager implementation to create Job objects and hold weak references to
 * them in case a reference is not kept with the caller.
 *
 */
public class JobManagerImpl implements JobManager {
    /**
     * Each job holds its own UUID, so an entry stays until it is removed from the store.
     */
    protected Map<UUID, Job> jobStore = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public Job createNewJob() {
        return createNewJob(UUID.randomUUID());
    }

    @Override
    public Job createNewJob(UUID jobId) {
        Job job = new JobImpl(jobId);
        addJob(job);
        return job;
    }

    @Override
    public Job getJob(UUID id) {
        return jobStore.get(id);
    }

    /**
     * @param job
     * @throws IllegalArgumentException
     */
    protected void addJob(Job job) {
        // A null job ID is also checked here; WeakHashMap accepts null keys, so a second job
        // created with a null ID is rejected as a duplicate.
        if (jobStore.containsKey(job.getJobId())) {
            throw new IllegalArgumentException(
                    "Duplicate JobID not allowed.");
        }
        jobStore.put(job.getJobId(), job);
    }

}
