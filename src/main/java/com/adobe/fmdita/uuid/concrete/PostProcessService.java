package com.adobe.fmdita.uuid.concrete;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PostProcessService.
 *
 */
public class PostProcessService implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PostProcessService.class);
    /**
     * Shared, processing queue
     */
    private final LinkedList<CORChain> queue;
    /**
     * tracks currently assigned tasks and helps prevent a path from being assigned to multiple threads
     */
    private final String[] processing;
    /**
     * threads id assigned on creation for monitoring and correlating to processing array
     */

    private final int id;
    private volatile boolean isRunning = false;


    /**
     * Instantiates a new post process service.
     *
     * @param id
     * @param queue
     * @param processing
     */
    public PostProcessService(int id, LinkedList<CORChain> queue, String[] processing) {
        super();
        this.queue = queue;
        this.id = id;
        this.processing = processing;
        this.isRunning = true;
    }

    /**
     * Gets the next task.
     *
     * @return the next task
     */
    public CORChain getNextTask() {
        CORChain found = null;
        // The worker's own slot is cleared before it searches, releasing the path it held last.
        while (isRunning && found == null) {
            synchronized (queue) {
                processing[id] = null;
                Iterator<CORChain> iter = queue.iterator();
                while (iter.hasNext()) {
                    CORChain next = iter.next();
                    // A chain is skipped if any worker currently owns its path, so the same path
                    // is never processed concurrently.
                    if (!Arrays.asList(processing).stream()
                            .filter(p -> p != null && p.equals(next.pojo.path)).findFirst()
                            .isPresent()) {
                        found = next;
                        iter.remove();
                        processing[id] = next.pojo.path;
                        break;
                    }
                }
                if (found == null) {
                    try {
                        // Waits until another thread notifies on the queue. An interrupt is only
                        // logged, and the loop then checks isRunning again.
                        queue.wait();
                    } catch (InterruptedException e) {
                        log.warn("Error: Thread has been interrupted while waiting", e);
                    }
                }
            }
        }

        return found;
    }

    @Override
    public void run() {
        while (isRunning) {
            CORChain chain = getNextTask();
            if (chain != null) {
                try {
                    chain.execute();
                } catch (Exception e) {
                    log.error("Error: post processing failed for {}", chain.pojo.path, e);
                }
            }
        }
    }

    /**
     * Abort.
     */
    public void abort() {
        // A worker already blocked in wait() sees this flag only after it is notified or
        // interrupted.
        this.isRunning = false;
    }
}
