// Part of the host stand-in (not the project's code): the start of the program.
package dxml.host;

import com.day.cq.workflow.WorkflowService;

import dxml.host.api.HostServices;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.osgi.HostBundleContext;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.Constants;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host stand-in: Sling mocks over an in-memory Oak repository, the host services, the bundle's
 * components, and HTTP on 127.0.0.1. Run main(), or Host.start(port) / stop() from a test.
 */
public final class Host {

    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    /** The Sling mock context; setUp and tearDown are protected there. */
    public static final class Context extends SlingContextImpl {
        Context() {
            setResourceResolverType(ResourceResolverType.JCR_OAK);
            componentContext = MockOsgi.newComponentContext(new HostBundleContext(), (Map<String, Object>) null);
        }

        void begin() {
            setUp();
        }

        void end() {
            tearDown();
        }
    }

    private final Context ctx = new Context();
    private final CountDownLatch ready = new CountDownLatch(1);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "host-worker");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();
    private final AtomicLong submitted = new AtomicLong();
    // HTTP requests share it; each task of the worker holds it alone, so events, jobs and workflows (a launched
    // post-processing among them) run between requests, never on files that a request is still writing.
    private final ReentrantReadWriteLock serving = new ReentrantReadWriteLock();
    private HostEventAdmin eventAdmin;
    private HttpFront http;
    private volatile boolean stopped;

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        Host host;
        try {
            host = start(Integer.getInteger("host.port", 4502));
        } catch (Exception e) { // e.g. the port taken: the repository's threads would keep the JVM alive
            LOG.error("Host stand-in failed to start", e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Host stand-in ready on " + host.baseUrl());
        new CountDownLatch(1).await();
    }

    /** Boots everything and serves HTTP on the port (0: any free port). */
    public static Host start(int port) throws Exception {
        Host host = new Host();
        host.boot(port);
        return host;
    }

    private void boot(int port) throws Exception {
        // Work handed off by events, jobs and workflows waits until the start is complete.
        worker.submit(() -> {
            ready.await();
            // adaptTo on the worker thread, as on the HTTP threads
            MockSling.setAdapterManagerBundleContext(ctx.bundleContext());
            return null;
        });
        // The framework property sling.home (the host's working folder; bundle contexts read it).
        if (System.getProperty("sling.home") == null) {
            System.setProperty("sling.home", java.nio.file.Files.createTempDirectory("sling-home").toString());
        }
        ctx.begin();
        HostServices.register(ctx);
        SlingRepository repository = ctx.getService(SlingRepository.class);
        eventAdmin = new HostEventAdmin(ctx.bundleContext(), this::async);
        Hashtable<String, Object> top = new Hashtable<>();
        top.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        ctx.bundleContext().registerService(EventAdmin.class.getName(), eventAdmin, top);
        eventAdmin.observe(repository.loginAdministrative(null));
        ctx.registerService(JobManager.class, new HostJobManager(ctx.bundleContext(), this::async));
        Hashtable<String, Object> launcher = new Hashtable<>();
        launcher.put("event.topics", "org/apache/sling/api/resource/Resource/*");
        ctx.bundleContext().registerService(new String[] {WorkflowService.class.getName(), EventHandler.class.getName()},
                new HostWorkflowService(ctx.bundleContext(), repository, ctx.getService(ResourceResolverFactory.class),
                        this::async), launcher);

        http = new HttpFront(ctx, serving.readLock());
        ctx.registerService(SlingRequestProcessor.class, http);
        ctx.bundleContext().registerService(HostScheduler.TYPE, HostScheduler.create(this::async), new Hashtable<>());

        BundleComponents bundle = new BundleComponents(ctx);
        bundle.loadContent(ctx.resourceResolver().adaptTo(Session.class));
        bundle.loadConfigs();
        bundle.activateAll();
        Topology.sendInit(ctx.bundleContext());

        http.start(port);
        ready.countDown();
        LOG.info("Host stand-in started on {}", baseUrl());
    }

    private void async(Runnable task) {
        if (stopped) {
            return;
        }
        pending.incrementAndGet();
        submitted.incrementAndGet();
        worker.submit(() -> {
            // Every event, job, workflow and scheduled job runs here, one at a time, and never
            // while an HTTP request holds the read lock. In Sling they run on thread pools of
            // their own, side by side with requests. A task that waits for another queued task
            // therefore never returns.
            serving.writeLock().lock();
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("Host task failed", t);
            } finally {
                serving.writeLock().unlock();
                pending.decrementAndGet();
            }
        });
    }

    /**
     * Waits until no event, job or workflow has been queued or running for a short while (or the timeout
     * passes), then refreshes the context's resolver so that it sees their changes.
     */
    public void awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            long before = submitted.get();
            Thread.sleep(300);
            if (pending.get() == 0 && submitted.get() == before) {
                break;
            }
        }
        ctx.resourceResolver().refresh();
    }

    public Context context() {
        return ctx;
    }

    public ResourceResolver resourceResolver() {
        return ctx.resourceResolver();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + (http == null ? 0 : http.port());
    }

    public void stop() {
        stopped = true;
        if (http != null) {
            http.stop();
        }
        worker.shutdownNow();
        if (eventAdmin != null) {
            eventAdmin.close();
        }
        ctx.end();
    }
}
