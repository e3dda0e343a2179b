/*
 * Tracks the lifecycle flags of one job: whether cancellation was requested, whether it may be
 * cancelled, and which terminal state it is in (cancelled, done or failed). Each of the three
 * terminal setters clears the other two, so after any of those calls at most one terminal flag is
 * true. A new job has no cancellation request, is cancellable and transactionable, and is in no
 * terminal state.
 */
package com.adobe.fmdita.jobs;

import com.adobe.fmdita.service.Job;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Job implementation used by the {@link JobManagerImpl}
 *
 */
public class JobImpl implements Job {
    /**
     * Held weakly, but kept reachable by strongId for the life of the job; JobManagerImpl keys
     * its store by this same UUID.
     */
    protected WeakReference<UUID> id;

    private final UUID strongId;

    protected Boolean cancellationRequested;
    protected Boolean cancellable;
    protected Boolean cancelled;
    protected Boolean done;
    protected Boolean failed;
    protected Boolean isTransactionable;

    /**
     * Constructor to set initial state of job
     *
     * @param id
     */
    public JobImpl(UUID id) {
        this.strongId = id;
        this.id = new WeakReference<UUID>(id);

        this.cancellationRequested = false;
        this.cancellable = true;
        this.cancelled = false;
        this.done = false;
        this.failed = false;
        this.isTransactionable = true;
    }

    @Override
    public Boolean isCancellable() {
        return this.cancellable;
    }

    @Override
    public void setCancellable(Boolean cancellable) {
        // Once transactionable is false, calls here are ignored and cancellable keeps its last
        // value.
        if (this.isTransactionable) {
            this.cancellable = cancellable;
        }
    }

    @Override
    public Boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled() {
        this.cancelled = true;

        // Clearing done and failed keeps the three terminal states exclusive; setDone and
        // setFailed do the same for the other two.
        this.done = false;
        this.failed = false;
    }

    @Override
    public Boolean isCancellationRequested() {
        return this.cancellationRequested;
    }

    @Override
    public void cancelJob() {
        this.cancellationRequested = true;
    }

    @Override
    public Boolean isDone() {
        return this.done;
    }

    @Override
    public void setDone(Boolean done) {
        // Passing false still clears cancelled and failed, which leaves the job in no terminal
        // state at all.
        this.done = done;

        this.cancelled = false;
        this.failed = false;
    }

    @Override
    public UUID getJobId() {
        return this.id.get();
    }

    @Override
    public Boolean isFailed() {
        return this.failed;
    }

    @Override
    public void setFailed(Boolean failed) {
        this.failed = failed;

        this.cancelled = false;
        this.done = false;
    }

    @Override
    public Boolean isTransactionable() {
        return this.isTransactionable;
    }

    @Override
    public void setTransactionable(Boolean isTransactionable) {
        this.isTransactionable = isTransactionable;
    }

    /**
     * Throw exception if job has been marked as done previously
     */
    protected void failIfDone() {
        // These are guards to call before changing state; each one throws IllegalStateException
        // instead of returning a result.
        if (isDone()) {
            throw new IllegalStateException("Job has already been completed.");
        }
    }

    /**
     * Throw exception if job has been cancelled
     */
    protected void failIfCancelled() {
        if (isCancelled()) {
            throw new IllegalStateException("Job has already been Cancelled.");
        }
    }
}
