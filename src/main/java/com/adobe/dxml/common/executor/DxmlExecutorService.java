/*
 * OSGi component, registered as an ExecutorService, that wraps one fixed-size thread pool shared
 * by its callers. activate reads the pool size from ConfigManagerUtil, so that reference must be
 * bound first, and builds the pool; deactivate shuts it down. Submission, invocation, execute and
 * status methods delegate to the inner pool, logging each call. The public shutdown, shutdownNow
 * and awaitTermination throw MethodNotAllowedException, so callers cannot stop the shared pool;
 * only component deactivation does.
 */
package com.adobe.dxml.common.executor;

import com.adobe.fmdita.exception.MethodNotAllowedException;
import com.adobe.fmdita.service.ConfigManagerUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ExecutorService.class)
@Properties({
        @Property(name= Constants.SERVICE_DESCRIPTION, value = "Dxml Thread Pool"),
        @Property(name= Constants.SERVICE_VENDOR, value = "Adobe")
})
public class DxmlExecutorService implements ExecutorService {
    private static final Logger log = LoggerFactory.getLogger(DxmlExecutorService.class);

    /*
        To update the number of threads, update the property
            - dxml.threadPool.size
     */

    @Reference
    private ConfigManagerUtil configManagerUtil;

    // Inner pool that does the real work; it is null until activate runs, so every delegating call
    // depends on activation having happened.
    private ExecutorService executorService;

    @Activate
    public void activate() {
        log.debug("Staring global thread pool for Dxml");
        // PropertiesUtil.toInteger falls back to 5 when the config value is null or not
        // convertible; for example, "8" gives 8 threads and an absent key gives 5.
        int threadPoolSize = PropertiesUtil.toInteger(
                configManagerUtil.getConfig("dxml.threadPool.size"),
                5
        );
        log.info("Starting thread pool with {} threads", threadPoolSize);
        // A fixed pool runs at most threadPoolSize tasks at once; further tasks wait in its queue.
        executorService = Executors.newFixedThreadPool(threadPoolSize);
    }

    @Deactivate
    public void deactivate() {
        log.debug("Stopping Dxml thread pool");
        // Calls shutdown on the inner pool directly, skipping this class's own shutdown that
        // throws; queued tasks still run, new ones are rejected, and this call does not wait.
        this.executorService.shutdown();
    }

    public <T> Future<T> submit(Callable<T> task) {
        log.debug("Submitting callable to dxml executor service");
        return executorService.submit(task);
    }

    public <T> Future<T> submit(Runnable task, T result) {
        log.debug("Submitting runnable to dxml executor service with result");
        return executorService.submit(task, result);
    }

    public Future<?> submit(Runnable task) {
        log.debug("Submitting runnable to dxml executor service");
        return executorService.submit(task);
    }

    // Blocks until every task has completed, then returns the futures in the same order as the
    // tasks.
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        log.debug("Invoking all tasks via dxml executor service");
        return executorService.invokeAll(tasks);
    }

    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        log.debug("Invoking all tasks via dxml executor service with timeout");
        return executorService.invokeAll(tasks, timeout, unit);
    }

    // Blocks until one task completes without throwing and returns its result; the others are
    // cancelled.
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        log.debug("Invoking any task via dxml executor service");
        return executorService.invokeAny(tasks);
    }

    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        log.debug("Invoking any one task via dxml executor service with timeout");
        return executorService.invokeAny(tasks, timeout, unit);
    }

    public void execute(Runnable command) {
        log.info("Submitting task to executor service");
        this.executorService.execute(command);
    }

    // Status queries still delegate, so callers can see when deactivation has shut the pool down.
    public boolean isShutdown() {
        return this.executorService.isShutdown();
    }

    public boolean isTerminated() {
        return this.executorService.isTerminated();
    }

    // MethodNotAllowedException must be unchecked here, since the interface method declares no
    // exceptions; it reaches the caller directly.
    public void shutdown() {
        log.warn("Dxml thread pool is bound to application execution. Cannot stop!");
        throw new MethodNotAllowedException("Cannot stop common thread pool");
    }

    public List<Runnable> shutdownNow() {
        log.warn("Dxml thread pool is bound to application execution. Cannot stop now!");
        throw new MethodNotAllowedException("Cannot stop common thread pool");
    }

    // Also refused, so no caller can block waiting for the shared pool to terminate.
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        throw new MethodNotAllowedException("Thread pool is app wide. Cannot be stopped");
    }

    protected void bindConfigManagerUtil(final ConfigManagerUtil configManagerUtil) {
        this.configManagerUtil = configManagerUtil;
    }

    // Clears the reference only when the same instance is unbound, leaving a newer binding in
    // place.
    protected void unbindConfigManagerUtil(final ConfigManagerUtil configManagerUtil) {
        if (this.configManagerUtil == configManagerUtil) {
            this.configManagerUtil = null;
        }
    }

}
