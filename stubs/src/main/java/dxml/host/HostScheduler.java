// Part of the host stand-in (not the project's code): the Sling Scheduler over a ScheduledExecutorService.
package dxml.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The members of org.apache.sling.commons.scheduler.Scheduler that the bundle calls: AT(date, times, period)
 * or NOW() with config/name/canRunConcurrently, schedule(job, options) and unschedule(name). A job (a
 * scheduler Job or a Runnable) runs at its date, then every period seconds, times times (-1: endless), handed
 * to the host's worker; a job scheduled under a name already taken replaces it. The stubs build has no
 * dependency on the scheduler API (the bundle has), so the service is a proxy of the bundle's interface.
 */
final class HostScheduler implements InvocationHandler {

    static final String TYPE = "org.apache.sling.commons.scheduler.Scheduler";

    private static final Logger LOG = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "host-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final Consumer<Runnable> async;

    private HostScheduler(Consumer<Runnable> async) {
        this.async = async;
    }

    /** The Scheduler service: jobs run through async (the host's worker). */
    static Object create(Consumer<Runnable> async) throws ClassNotFoundException {
        return proxy(TYPE, new HostScheduler(async));
    }

    private static Object proxy(String type, InvocationHandler handler) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance(loader, new Class<?>[] {loader.loadClass(type)}, handler);
    }

    /** What AT/NOW build: when, how often, and the options set on it. */
    private static final class Options implements InvocationHandler {
        Date date;
        int times = 1;
        long period;
        Map<String, ?> config;
        String name;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "config":
                    config = (Map<String, ?>) args[0];
                    break;
                case "name":
                    name = (String) args[0];
                    break;
                default: // canRunConcurrently, onLeaderOnly ...: one instance, one worker
                    break;
            }
            return proxy;
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "AT":
            case "NOW": {
                Options options = new Options();
                options.date = args != null && args[0] instanceof Date ? (Date) args[0] : new Date();
                if (args != null && args.length >= 2) {
                    options.times = (Integer) args[args.length - 2];
                    options.period = (Long) args[args.length - 1];
                }
                return proxy("org.apache.sling.commons.scheduler.ScheduleOptions", options);
            }
            case "schedule":
                return schedule(args[0], (Options) Proxy.getInvocationHandler(args[1]));
            case "unschedule": {
                ScheduledFuture<?> job = jobs.remove((String) args[0]);
                if (job != null) {
                    job.cancel(false);
                    LOG.info("Scheduler: job {} unscheduled", args[0]);
                }
                return job != null;
            }
            case "toString":
                return "HostScheduler";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                // Scheduler's other methods, among them the older addJob, addPeriodicJob,
                // addCronJob, fireJob and removeJob, work in Sling's scheduler but throw
                // UnsupportedOperationException from this stub.
                throw new UnsupportedOperationException("Scheduler." + method.getName() + " is not part of the host stand-in");
        }
    }

    private boolean schedule(Object job, Options options) throws ClassNotFoundException {
        String name = options.name != null ? options.name : job.getClass().getName() + "." + UUID.randomUUID();
        Object context = proxy("org.apache.sling.commons.scheduler.JobContext", (p, m, a) ->
                "getName".equals(m.getName()) ? name : "getConfiguration".equals(m.getName()) ? options.config : null);
        AtomicInteger runs = new AtomicInteger();
        Runnable run = () -> async.accept(() -> {
            LOG.info("Scheduler: running job {}", name);
            // A job that is neither a Runnable nor a scheduler Job is accepted here and fails only
            // when it runs, at the reflective call below; Sling's scheduler refuses such a job
            // when schedule is called.
            if (job instanceof Runnable) {
                ((Runnable) job).run();
            } else {
                try {
                    Class<?> type = context.getClass().getInterfaces()[0];
                    type.getClassLoader().loadClass("org.apache.sling.commons.scheduler.Job").getMethod("execute", type)
                            .invoke(job, context);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        Runnable counted = () -> {
            if (options.times < 0 || runs.incrementAndGet() <= options.times) {
                run.run();
            }
            if (options.times >= 0 && runs.get() >= options.times) {
                ScheduledFuture<?> self = jobs.remove(name);
                if (self != null) {
                    self.cancel(false);
                }
            }
        };
        long delay = Math.max(0, options.date.getTime() - System.currentTimeMillis());
        ScheduledFuture<?> future = options.period > 0 && options.times != 1
                ? timer.scheduleAtFixedRate(counted, delay, TimeUnit.SECONDS.toMillis(options.period), TimeUnit.MILLISECONDS)
                : timer.schedule(counted, delay, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = jobs.put(name, future);
        if (old != null) {
            old.cancel(false);
        }
        LOG.info("Scheduler: job {} scheduled at {}, {} time(s), every {} s", name, options.date, options.times,
                options.period);
        return true;
    }
}
