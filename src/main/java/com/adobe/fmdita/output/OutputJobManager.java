/*
 * Keeps in-memory output jobs in step with tracker resources under /var/dxml/outputJobManager. On
 * activation it reads the cancellation flags, creates the tracker folder if it is missing, and
 * rebuilds a job from each child resource. updateJobTracker writes a job's state to a child named
 * job-<outputType>-<jobId>, or deletes that child once the job is done, failed or cancelled.
 * handleEvent reacts to add, change and remove events on those children by creating, refreshing or
 * dropping jobs. Jobs are indexed both by UUID in jobStore and by "<outputType>-<map>" in
 * jobsByKey, and a ThreadLocal holds each thread's current publish job.
 */
package com.adobe.fmdita.output;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ComponentBase;
import com.adobe.fmdita.jobs.JobManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, immediate = true)
@Service({OutputJobManager.class, EventHandler.class})
@Properties({
    @Property(
        name = "event.topics",
            value = {
                SlingConstants.TOPIC_RESOURCE_ADDED,
                SlingConstants.TOPIC_RESOURCE_CHANGED,
                SlingConstants.TOPIC_RESOURCE_REMOVED
            }),
    @Property(
        name = "event.filter",
            value = {"(&(" + SlingConstants.PROPERTY_PATH + "=/var/dxml/outputJobManager/*))"})
  }
)
public class OutputJobManager extends JobManagerImpl implements EventHandler {
    // Configuration keys. activate reads both from the component configuration and copies both
    // into base.
    public static final String ALLOW_JOB_CANCELLATION_KEY = "output.allow.cancellation";
    public static final String FORCE_JOB_CANCELLATION_KEY = "output.force.cancellation";

    public static final String OUTPUT_JOB_MANAGER_NODE_NAME = "outputJobManager";

    public static final String JOB_ID_PROPERTY_NAME = "jobId";
    public static final String CANCELLABLE_PROPERTY_NAME = "cancellable";
    public static final String TRANSACTIONAL_PROPERTY_NAME = "transactional";
    public static final String START_TIME_PROPERTY_NAME = "startTime";
    public static final String MAP_TITLE_PROPERTY_NAME = "mapTitle";
    public static final String MAP_PROPERTY_NAME = "map";
    public static final String INITIATOR_PROPERTY_NAME = "initiator";

    public static final String OUTPUT_TYPE_PROPERTY_NAME = "outputType";
    public static final String OUTPUT_TITLE_PROPERTY_NAME = "outputTitle";

    // Prefix of every tracker child name; handleEvent uses it to tell job trackers apart from
    // other children when one is removed.
    public static final String JOB_ID_PREFIX = "job-";

    // job-<outputType>-<jobId>
    public static final String JOB_ID_FORMAT = JOB_ID_PREFIX + "%s-%s";
    // Secondary index key, output type first and then the map value, for example "AEMSITE-<map>".
    // It allows one tracked job per map and output type pair.
    public static final String JOB_KEY_FORMAT = "%s-%s";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Stores the Job in the same Thread.
     * Thus, the 'publishJobId' is global and unique for a 'publish' Thread.<br>
     * All 'publish' calls that are being called in the same Thread.<br>
     * can be associated to the same Job.<br>
     * A call to the 'resetCurrentJob' method<br>
     * marks the end of the current 'publish' Job.<br>
     */
    protected static ThreadLocal<UUID> publishJobId = new ThreadLocal<>();

    /**
     * Allow cancelation of 'publish' Jobs
     */
    @Property(
        unbounded = PropertyUnbounded.DEFAULT,
        label = "Allow cancellation of in-progress output jobs",
        description = "Allow cancellation of in-progress output jobs",
        boolValue = true
    )
    protected final static String ALLOW_JOB_CANCELLATION = OutputJobManager.ALLOW_JOB_CANCELLATION_KEY;

    /**
     * Force cancel of 'publish' Jobs, even when writing to the repository.
     */
    @Property(
        unbounded = PropertyUnbounded.DEFAULT,
        label = "Force cancel output job",
        description = "Cancel an output job even when it is writing to the repository.",
        boolValue = false
    )
    protected final static String FORCE_JOB_CANCELLATION = OutputJobManager.FORCE_JOB_CANCELLATION_KEY;

    // Injected by the component runtime through bindResourceResolverFactory and cleared by
    // unbindResourceResolverFactory. Every resolver in this class is opened from it as the
    // fmdita-serviceuser service user.
    @Reference
    ResourceResolverFactory resourceResolverFactory;

    // Concurrent map touched from activate, handleEvent and updateJobTracker, which may run on
    // different threads.
    protected Map<String, OutputJob> jobsByKey = new ConcurrentHashMap<>();

    // Boxed value set in activate; createNewOutputJob unboxes it, so activate must have run with
    // the key present.
    protected Boolean allowCancel;

    // Also unboxed in createNewOutputJob, so it must be non-null by the time a job is created.
    protected Boolean forceCancel;

    @Activate
    protected void activate(Map<String, Object> config) {
        // Metatype defaults are true for allowing cancellation and false for forcing it.
        this.allowCancel = (Boolean) config.get(OutputJobManager.ALLOW_JOB_CANCELLATION_KEY);
        this.forceCancel = (Boolean) config.get(OutputJobManager.FORCE_JOB_CANCELLATION_KEY);

        base.init(Arrays.asList(new String[]{
            OutputJobManager.ALLOW_JOB_CANCELLATION_KEY
        }));
        // Mirrors both flags into base so that getConfig and getValues return them.
        base.setValue(OutputJobManager.ALLOW_JOB_CANCELLATION_KEY, this.allowCancel);
        base.setValue(OutputJobManager.FORCE_JOB_CANCELLATION_KEY, this.forceCancel);

        // rebuild jobs from tracker
        try (ClosableResolver cr = new ClosableResolver(resourceResolverFactory, "fmdita-serviceuser")) {
            // The resolver is closed by try-with-resources, so resources read here must not be
            // used after this block.
            ResourceResolver rr = cr.getResolver();

            // /var/dxml
            Resource dxmlTopicsRoot = rr.getResource("/var/dxml");
            // This exception is not caught by the clauses below, so activation fails when
            // /var/dxml is absent.
            if (dxmlTopicsRoot == null) {
                throw new IllegalStateException("/var/dxml Resource not found");
            }

            // /var/dxml/outputJobManager
            Resource outputJobManagerTrackerResource = dxmlTopicsRoot.getChild(OUTPUT_JOB_MANAGER_NODE_NAME);
            // On the first activation the tracker folder is created and committed at once, before
            // any child is read.
            if (outputJobManagerTrackerResource == null) {
                Map<String, Object> map = new HashMap<String, Object>() {
                    {
                        put("jcr:primaryType", "sling:Folder");
                    }
                };
                String name = OUTPUT_JOB_MANAGER_NODE_NAME;
                outputJobManagerTrackerResource = rr.create(dxmlTopicsRoot, name, map);
                rr.commit();
            }

            // Every existing child becomes a job flagged remote, including trackers this instance
            // wrote before it restarted.
            for (Resource outputJobTrackerResource : outputJobManagerTrackerResource.getChildren()) {
                createJobFromTracker(outputJobTrackerResource, true);
            }
        } catch (LoginException ex) {
            // Failures are only logged, so the component stays active, possibly with an empty job
            // list.
            logger.warn("Error: Failed to get a Resource Resolver to rebuild Output Job list", ex);
        } catch (PersistenceException ex) {
            logger.warn("Error: Failed to create Output Job Manager list resource", ex);
        }
    }

    @Override
    public void handleEvent(Event event) {
        logger.debug("Got OSGi Event: '{}'", event);

        // The event filter limits paths to direct children of the tracker folder.
        String path = (String) event.getProperty(SlingConstants.PROPERTY_PATH);
        if (path == null || path.isEmpty()) {
            return;
        }

        try (ClosableResolver cr = new ClosableResolver(resourceResolverFactory, "fmdita-serviceuser")) {
            ResourceResolver rr = cr.getResolver();

            // The removed resource can no longer be read, so the job id has to be parsed from its
            // name.
            if (SlingConstants.TOPIC_RESOURCE_REMOVED.equals(event.getTopic())) {
                // Example: ".../job-AEMSITE-<uuid>" gives the name "job-AEMSITE-<uuid>".
                int startIdx = path.lastIndexOf("/");
                String name = (startIdx < 0) ? path : path.substring(startIdx + 1);
                if (name.startsWith(JOB_ID_PREFIX)) {
                    // Searches for the first '-' after "job-", which is the dash between the
                    // output type and the UUID.
                    int endIdx = name.indexOf('-', JOB_ID_PREFIX.length());
                    String strId = name.substring(endIdx + 1);
                    // A malformed id throws IllegalArgumentException, which is not caught and
                    // leaves handleEvent.
                    UUID jobId = UUID.fromString(strId);
                    OutputJob job = (OutputJob) this.jobStore.get(jobId);
                    logger.debug("Found Job to be removed: '{}'", job == null ? "no job found" : job.jobId);
                    if (job != null) {
                        this.jobStore.remove(jobId);
                        // The key is rebuilt from the job's own map and output type so that the
                        // matching jobsByKey entry is removed as well.
                        this.jobsByKey.remove(this.createJobKey(
                            job.getMap(),
                            job.getPreset().outputType.name()
                        ));
                    }
                }
            } else {
                // For an add or change event the tracker is read by path, and its jobId property
                // is looked up first.
                Resource outputJobTrackerResource = rr.getResource(path);
                ValueMap properties = outputJobTrackerResource.getValueMap();
                String jobIdStr = properties.get(JOB_ID_PROPERTY_NAME, String.class);
                OutputJob job = null;
                if (jobIdStr != null) {
                    job = (OutputJob) this.jobStore.get(UUID.fromString(jobIdStr));
                }

                // With no match by id, the job is looked up by its map and output type key, which
                // finds a job already tracked for the same pair.
                if (job == null) {
                    String persistenceKey = properties.get(MAP_PROPERTY_NAME, String.class);
                    String outputType = properties.get(OUTPUT_TYPE_PROPERTY_NAME, String.class);
                    if (persistenceKey != null && outputType != null) {
                        String key = this.createJobKey(persistenceKey, outputType);
                        job = jobsByKey.get(key);
                        logger.debug("Found Job to be added: '{}'", job == null ? "no job -> create job" : job.jobId);
                        // An unknown tracker becomes a new remote job. A known job is refreshed
                        // only if it is remote, so a job whose remote flag is false keeps its
                        // in-memory state.
                        if (job == null) {
                            createJobFromTracker(outputJobTrackerResource, true);
                        } else if (job.remote) {
                            logger.debug("Updated Remote Job: '{}'", job.jobId);
                            updateJobFromTracker(job, properties, true);
                        }
                    }
                } else if (job.remote) {
                    logger.debug("Updated Remote Job: '{}'", job.jobId);
                    updateJobFromTracker(job, properties, true);
                }
            }
        } catch (LoginException ex) {
            // Only a login failure is caught; a runtime exception thrown while parsing leaves the
            // method.
            logger.warn("Error: Failed to get a Resource Resolver to track remote Output Job", ex);
        }
    }

    /**
     * Create a new OutputJob and add it to the Job store to track it.
     * 
     * @return A new OutputJob object.
     */
    public OutputJob createNewOutputJob(UUID jobId, String persistenceKey) {
        // The job is registered in the store and made this thread's current job. Its tracker
        // resource is written only when updateJobTracker is called.
        OutputJob job = new OutputJob(jobId);
        job.setMap(persistenceKey);
        job.setCancellable(this.allowCancel);
        // Cancellation allowed but not forced gives true; allowed and forced gives true && (true ^
        // true), which is false; not allowed gives false.
        job.setTransactionable(this.allowCancel && (this.allowCancel ^ this.forceCancel));
        super.addJob(job);
        this.setCurrentJob(job);
        return job;
    }

    /**
     * Create a new OutputJob and add it to the Job store to track it.
     * 
     * @return A new OutputJob object.
     */
    public OutputJob createNewOutputJob(String jobId, String persistenceKey) {
        // UUID.fromString throws IllegalArgumentException when the text is not a valid UUID.
        return createNewOutputJob(UUID.fromString(jobId), persistenceKey);
    }

    // Holds the values that activate stores, which getConfig and getValues read back.
    ComponentBase base = new ComponentBase();

    public Object getConfig(String key) {
        return base.getConfig(key);
    }

    public Map<String,Object> getValues() {
        return base.getValues();
    }

    /**
     * @return the current Job that can be canceled.<br>
     * null if no Job can be canceled (there is no current Job!).<br>
     */
    public OutputJob getCurrentJob() {
        // Reads this thread's id only, so a job set as current on one thread cannot be seen from
        // another thread.
        return (OutputJob) super.getJob(publishJobId.get());
    }

    /**
     * @return the current Job with the corresponding Job id, null if not found.<br>
     */
    public OutputJob getJob(String jobId) {
        return (OutputJob) super.getJob(UUID.fromString(jobId));
    }

    /**
     * Set the current Job so it can be canceled.<br>
     * @param job
     */
    public void setCurrentJob(OutputJob job) {
        // job must be non-null. A later call on the same thread replaces the earlier current job.
        publishJobId.set(job.getJobId());
    }

    /**
     * Mark the end of the current Thread 'publish' Job.
     */
    public void resetCurrentJob() {
        // Afterwards getCurrentJob on this thread looks up a null id.
        publishJobId.set(null);
    }

    /**
     * Get all jobs.
     * 
     * @return Collection of jobs.
     */
    @SuppressWarnings("unchecked")
    public Collection<OutputJob> getAllJobs() {
        // Copies the values while holding the jobStore lock, so the caller gets a snapshot that
        // later adds or removes do not change.
        synchronized (this.jobStore) {
            // The raw cast is needed because jobStore is declared with the base job type.
            return new ArrayList<OutputJob>((Collection<OutputJob>) (Collection) this.jobStore.values());
        }
    }

    // Writes or deletes the tracker resource for one job and updates jobsByKey to match. Other
    // instances learn of the change through the resulting resource events.
    public void updateJobTracker(OutputJob job) {
        try (ClosableResolver cr = new ClosableResolver(resourceResolverFactory, "fmdita-serviceuser")) {
            ResourceResolver rr = cr.getResolver();

            // Find the Output Job Manager resource
            Resource dxmlTopicsRoot = rr.getResource("/var/dxml");
            // Assumes /var/dxml and the tracker folder exist, which activate ensures.
            Resource outputJobManagerTrackerResource = dxmlTopicsRoot.getChild(OUTPUT_JOB_MANAGER_NODE_NAME);

            Preset jobPreset = job.getPreset();
            String persistenceKey = job.getMap();
            // A job without a map or an output type gets no tracker, but the commit below still
            // runs.
            if (persistenceKey != null && (jobPreset != null && jobPreset.outputType != null)) {
                // get, update or create a tracker job resource
                String outputJobTrackerResourceName = this.createTrackerName(job.getJobId(), jobPreset.outputType);
                Resource outputJobTrackerResource = outputJobManagerTrackerResource.getChild(outputJobTrackerResourceName);

                if (outputJobTrackerResource == null) {
                    logger.debug("Created Job Tracker Resource for: '{}'", outputJobTrackerResourceName);
                    // The new node carries only its type and jobId at this point; the remaining
                    // properties are written below in the same commit.
                    outputJobTrackerResource = rr.create(outputJobManagerTrackerResource, outputJobTrackerResourceName, new HashMap<String, Object>() {{
                        put("jcr:primaryType", "nt:unstructured");
                        put(OutputJobManager.JOB_ID_PROPERTY_NAME, job.getJobId().toString());
                    }});
                }

                String jobKey = this.createJobKey(persistenceKey, jobPreset.outputType.name());

                // A live job gets all of its properties rewritten. A finished job has its tracker
                // deleted and is dropped from both indexes. If it finishes before its first
                // update, the tracker is created and deleted before a single commit.
                if (!job.isDone() && !job.isFailed() && !job.isCancelled()) {
                    logger.debug("Update Job Tracker Resource for: '{}'", outputJobTrackerResource.getName());

                    // update the existing job tracker with this job details
                    ModifiableValueMap jobOutputMap = outputJobTrackerResource.adaptTo(ModifiableValueMap.class);
                    jobOutputMap.put(OutputJobManager.CANCELLABLE_PROPERTY_NAME, job.isCancellable());
                    jobOutputMap.put(OutputJobManager.TRANSACTIONAL_PROPERTY_NAME, job.isTransactionable());
                    jobOutputMap.put(OutputJobManager.START_TIME_PROPERTY_NAME, job.getStartTime());
                    // Removes a stale title when the job no longer has one.
                    if (job.getMapTitle() != null) {
                        jobOutputMap.put(OutputJobManager.MAP_TITLE_PROPERTY_NAME, job.getMapTitle());
                    } else {
                        jobOutputMap.remove(OutputJobManager.MAP_TITLE_PROPERTY_NAME);
                    }
                    jobOutputMap.put(OutputJobManager.MAP_PROPERTY_NAME, job.getMap());
                    jobOutputMap.put(OutputJobManager.INITIATOR_PROPERTY_NAME, job.getInitiator());

                    if (jobPreset.outputType != null) {
                        jobOutputMap.put(OUTPUT_TYPE_PROPERTY_NAME, jobPreset.outputType.name());
                    }
                    if (jobPreset.outputTitle != null) {
                        jobOutputMap.put(OUTPUT_TITLE_PROPERTY_NAME, jobPreset.outputTitle);
                    }
                    // add the job to list of available jobs
                    if (!this.jobsByKey.containsKey(jobKey)) {
                        this.jobsByKey.put(jobKey, job);
                    }
                } else {
                    logger.debug("Delete Job Tracker Resource for: '{}'", outputJobTrackerResource.getName());
                    rr.delete(outputJobTrackerResource);

                    // remove the job from list of available jobs
                    this.jobStore.remove(job.getJobId());
                    if (this.jobsByKey.containsKey(jobKey)) {
                        this.jobsByKey.remove(jobKey);
                    }
                }
            }

            // commit resource updates
            logger.debug("Commit changes Job Tracker Resource for: '{}'", persistenceKey);
            // Runs on every call, even when nothing was changed.
            rr.commit();
        } catch (LoginException ex) {
            logger.warn("Error: Failed to get a Resource Resolver to track Output Job", ex);
        } catch (PersistenceException ex) {
            logger.warn("Error: Failed to create a Resource to track Output Job", ex);
        }
    }

    // A tracker without a jobId makes UUID.fromString throw. The job is added to jobStore, and to
    // jobsByKey only if its output type could be parsed.
    protected void createJobFromTracker(Resource outputJobTrackerResource, boolean isRemote) {
        ValueMap properties = outputJobTrackerResource.getValueMap();
        String jobIdStr = properties.get(JOB_ID_PROPERTY_NAME, String.class);
        String persistenceKey = properties.get(MAP_PROPERTY_NAME, String.class);

        OutputJob outputJob = new OutputJob(UUID.fromString(jobIdStr));
        outputJob.setMap(persistenceKey);
        // Fills in the flags, titles, initiator, start time and preset before the job is
        // registered.
        this.updateJobFromTracker(outputJob, properties, isRemote);

        logger.debug("Created Job from Tracker, Job: '{}'", outputJob);

        // register the job in the job store
        this.addJob(outputJob);

        // also track the job using map and output
        if (outputJob.getPreset() != null && outputJob.getPreset().outputType != null) {
            // Unlike updateJobTracker, this put replaces any job already stored under the same
            // key.
            String jobKey = this.createJobKey(persistenceKey, outputJob.getPreset().outputType.name());
            this.jobsByKey.put(jobKey, outputJob);
        }
    }

    // Copies the tracker properties onto an existing or new job. Missing text properties leave
    // null fields, and missing flags become false.
    protected void updateJobFromTracker(OutputJob outputJob, ValueMap properties, boolean isRemote) {
        // Read as strings, so stored booleans arrive as "true" or "false", and an absent property
        // gives null.
        String cancellable = properties.get(CANCELLABLE_PROPERTY_NAME, String.class);
        String transactional = properties.get(TRANSACTIONAL_PROPERTY_NAME, String.class);
        String mapTitle = properties.get(MAP_TITLE_PROPERTY_NAME, String.class);
        String initiator = properties.get(INITIATOR_PROPERTY_NAME, String.class);
        String outputType = properties.get(OUTPUT_TYPE_PROPERTY_NAME, String.class);
        String outputTitle = properties.get(OUTPUT_TITLE_PROPERTY_NAME, String.class);
        // A tracker without a start time gives -1.
        long startTime = properties.get(START_TIME_PROPERTY_NAME, Long.valueOf(-1));

        // The cancellable flag is restored from its stored text.
        outputJob.setCancellable("true".equalsIgnoreCase(cancellable));
        outputJob.setTransactionable("true".equalsIgnoreCase(transactional));
        outputJob.setMapTitle(mapTitle);
        outputJob.setInitiator(initiator);
        outputJob.setStartTime(startTime);
        // Marks the job as remote, which is what lets handleEvent refresh it on later change
        // events.
        outputJob.remote = isRemote;

        // set the output type and title if available
        Preset preset = outputJob.getPreset();
        // A preset is created only if the job lacks one, so an existing preset keeps its other
        // fields.
        if (preset == null) {
            preset = new Preset();
            outputJob.setPreset(preset);
        }

        OutputType type = null;
        try {
            // A missing type (null) or an unknown type name leaves the type null. Such a job is
            // skipped by jobsByKey and by updateJobTracker.
            type = OutputType.valueOf(outputType);
        } catch (IllegalArgumentException | NullPointerException ex) { /* do nothing */ }
        preset.outputType = type;
        preset.outputTitle = outputTitle;
    }

    //
    // Resource and Output job helper functions.
    //
    private String createTrackerName(UUID jobId, OutputType outputType) {
        // Example: output type AEMSITE and UUID u give "job-AEMSITE-u".
        return this.createTrackerName(jobId.toString(), outputType.name());
    }

    private String createTrackerName(String jobId, String outputType) {
        return String.format(JOB_ID_FORMAT, outputType, jobId);
    }

    // Output type comes first, matching JOB_KEY_FORMAT.
    private String createJobKey(String persistenceKey, String outputType) {
        return String.format(JOB_KEY_FORMAT, outputType, persistenceKey);
    }

    /**
     * Cancel null 'publish' Jobs (no 'publish' Job).<br>
     */
    public void cancelNullJobs(String sourcePath, Session session, String jobId, String cancelledBy) throws RepositoryException {
        // Update the output history node to cancelled.
        String uuID = session.getNode(sourcePath).getIdentifier();
        // The history node sits under the source node's JCR identifier and then the job id.
        // session.getNode throws if the source node or the history node does not exist.
        String historyNodePath = "/var/dxml/metadata/outputHistory/" + uuID + "/" + jobId;
        Node publishHistoryNode = session.getNode(historyNodePath);
        // Records the cancel time in epoch milliseconds.
        publishHistoryNode.setProperty("generatedTime", System.currentTimeMillis());
        publishHistoryNode.setProperty("outputStatus", "Cancelled");
        publishHistoryNode.setProperty("cancelledBy", cancelledBy);
        // Saves on the caller's session, so any other pending changes in that session are saved
        // too.
        session.save();
    }

    // Bind method for the reference, called by the component runtime.
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // Clears the field only when the factory being unbound is the current one, so a late
        // unbind of an older factory keeps a newer binding.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
}
