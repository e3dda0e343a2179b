// Part of the host stand-in (not the project's code): Sling's job manager, in memory.
package dxml.host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.Queue;
import org.apache.sling.event.jobs.ScheduledJobInfo;
import org.apache.sling.event.jobs.Statistics;
import org.apache.sling.event.jobs.TopicStatistics;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each added job, later and in order, to the JobConsumer whose job.topics names its topic
 * ("a/b/*" matches one more level, "a/b/**" any). Jobs are kept in memory with their state; a failed
 * job is not retried, and jobs cannot be scheduled.
 */
final class HostJobManager implements JobManager {

    private static final Logger LOG = LoggerFactory.getLogger(HostJobManager.class);

    private final BundleContext bc;
    private final Consumer<Runnable> async;
    private final Map<String, HostJob> jobs = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    HostJobManager(BundleContext bc, Consumer<Runnable> async) {
        this.bc = bc;
        this.async = async;
    }

    @Override
    public Job addJob(String topic, Map<String, Object> properties) {
        HostJob job = new HostJob(topic, ids.incrementAndGet() + "_" + topic.replace('/', '.'), properties);
        jobs.put(job.getId(), job);
        async.accept(() -> process(job));
        return job;
    }

    private void process(HostJob job) {
        JobConsumer consumer = consumer(job.getTopic());
        if (consumer == null) {
            LOG.warn("No job consumer for topic {}: job {} stays queued", job.getTopic(), job.getId());
            return;
        }
        job.state = Job.JobState.ACTIVE;
        job.started = Calendar.getInstance();
        try {
            // No async handler is put on the job before the consumer runs, so an ASYNC result
            // leaves the job ACTIVE with no way to report its end; Sling supplies one under
            // JobConsumer.PROPERTY_JOB_ASYNC_HANDLER.
            JobConsumer.JobResult result = consumer.process(job);
            // A FAILED result ends as ERROR and the job is never run again, unlike Sling, which
            // retries a failed job as long as its queue allows.
            job.state = result == JobConsumer.JobResult.OK ? Job.JobState.SUCCEEDED
                    : result == JobConsumer.JobResult.CANCEL ? Job.JobState.DROPPED
                    : result == JobConsumer.JobResult.ASYNC ? Job.JobState.ACTIVE : Job.JobState.ERROR;
            LOG.info("Job {} ({}): {}", job.getId(), job.getTopic(), result);
        } catch (Throwable t) {
            job.state = Job.JobState.ERROR;
            LOG.warn("Job {} ({}) failed", job.getId(), job.getTopic(), t);
        }
        job.finished = Calendar.getInstance();
    }

    private JobConsumer consumer(String topic) {
        try {
            ServiceReference<?>[] refs = bc.getServiceReferences(JobConsumer.class.getName(), null);
            for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                Object topics = ref.getProperty(JobConsumer.PROPERTY_TOPICS);
                for (String t : topics instanceof String[] ? (String[]) topics : new String[] {String.valueOf(topics)}) {
                    if (t.equals(topic)
                            || (t.endsWith("/**") && topic.startsWith(t.substring(0, t.length() - 2)))
                            || (t.endsWith("/*") && topic.startsWith(t.substring(0, t.length() - 1))
                                    && topic.indexOf('/', t.length() - 1) < 0)) {
                        return (JobConsumer) bc.getService(ref);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JobBuilder createJob(String topic) {
        return new JobBuilder() {
            private Map<String, Object> properties;

            @Override
            public JobBuilder properties(Map<String, Object> props) {
                this.properties = props;
                return this;
            }

            @Override
            public Job add() {
                return addJob(topic, properties);
            }

            @Override
            public Job add(List<String> errors) {
                return add();
            }

            @Override
            public ScheduleBuilder schedule() {
                throw new UnsupportedOperationException("The host stand-in does not schedule jobs");
            }
        };
    }

    @Override
    public Job getJobById(String id) {
        return jobs.get(id);
    }

    @Override
    public boolean removeJobById(String id) {
        return jobs.remove(id) != null;
    }

    @Override
    public Job getJob(String topic, Map<String, Object> template) {
        Collection<Job> found = findJobs(QueryType.ALL, topic, 1, template);
        return found.isEmpty() ? null : found.iterator().next();
    }

    @Override
    @SafeVarargs
    public final Collection<Job> findJobs(QueryType type, String topic, long limit, Map<String, Object>... templates) {
        List<Job> found = new ArrayList<>();
        for (HostJob job : jobs.values()) {
            // The query type is ignored and only the first template counts, unlike Sling, which
            // selects jobs by state for the query type and matches a job against any one of
            // several templates.
            boolean matches = topic == null || topic.equals(job.getTopic());
            if (templates != null && templates.length > 0 && templates[0] != null) {
                matches &= job.properties.entrySet().containsAll(templates[0].entrySet());
            }
            if (matches && (limit < 1 || found.size() < limit)) {
                found.add(job);
            }
        }
        return found;
    }

    @Override
    public void stopJobById(String id) {
        HostJob job = jobs.get(id);
        if (job != null) {
            job.state = Job.JobState.STOPPED;
        }
    }

    @Override
    public Job retryJobById(String id) {
        // Always null here and nothing is requeued; Sling requeues a job that failed for good and
        // returns it.
        return null;
    }

    @Override
    public Statistics getStatistics() {
        // Null here, while Sling returns a statistics object.
        return null;
    }

    @Override
    public Iterable<TopicStatistics> getTopicStatistics() {
        return Collections.emptyList();
    }

    @Override
    public Queue getQueue(String name) {
        return null;
    }

    @Override
    public Iterable<Queue> getQueues() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ScheduledJobInfo> getScheduledJobs() {
        return Collections.emptyList();
    }

    @Override
    @SafeVarargs
    public final Collection<ScheduledJobInfo> getScheduledJobs(String topic, long limit, Map<String, Object>... templates) {
        return Collections.emptyList();
    }

    /** A job: its topic, id, properties and state. */
    private static final class HostJob implements Job {
        private final String topic;
        private final String id;
        private final Map<String, Object> properties = new HashMap<>();
        private final Calendar created = Calendar.getInstance();
        private volatile JobState state = JobState.QUEUED;
        private volatile Calendar started;
        private volatile Calendar finished;

        HostJob(String topic, String id, Map<String, Object> props) {
            this.topic = topic;
            this.id = id;
            if (props != null) {
                properties.putAll(props);
            }
        }

        @Override
        public String getTopic() {
            return topic;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Object getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public Set<String> getPropertyNames() {
            return properties.keySet();
        }

        @Override
        public <T> T getProperty(String name, Class<T> type) {
            return new ValueMapDecorator(properties).get(name, type);
        }

        @Override
        public <T> T getProperty(String name, T defaultValue) {
            return new ValueMapDecorator(properties).get(name, defaultValue);
        }

        @Override
        public int getRetryCount() {
            return 0;
        }

        @Override
        public int getNumberOfRetries() {
            return 0;
        }

        @Override
        public String getQueueName() {
            // Every job reports this one queue and zero retries, whatever queue configuration
            // Sling would assign to its topic.
            return "host";
        }

        @Override
        public String getTargetInstance() {
            return null;
        }

        @Override
        public Calendar getProcessingStarted() {
            return started;
        }

        @Override
        public Calendar getCreated() {
            return created;
        }

        @Override
        public String getCreatedInstance() {
            return null;
        }

        @Override
        public JobState getJobState() {
            return state;
        }

        @Override
        public Calendar getFinishedDate() {
            return finished;
        }

        @Override
        public String getResultMessage() {
            return null;
        }

        @Override
        public String[] getProgressLog() {
            return new String[0];
        }

        @Override
        public int getProgressStepCount() {
            return -1;
        }

        @Override
        public int getFinishedProgressStep() {
            return -1;
        }

        @Override
        public Calendar getProgressETA() {
            return null;
        }
    }
}
