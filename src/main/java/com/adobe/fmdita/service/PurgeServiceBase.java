/*
 * Keeps one daily cleanup job per subclass in step with its configuration, recording scheduling
 * state on a repository configuration node. Activation logs in as the service user, cancels any
 * job whose id is stored on that node, schedules a new one, then saves the new id, duration and
 * time of day. Deactivation cancels the job and saves. Subclasses supply the config node, timing,
 * job, paths and scheduler through the abstract hooks. The stored properties let unschedule find
 * the running job and let shouldReschedule compare against the previous settings.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to help schedule, reschedule and unschedule Cleanup Job
 *
 */
public abstract class PurgeServiceBase {

    /**
     * Holds the id returned by the scheduler; unschedule reads it and removes it only after the
     * scheduler confirms removal.
     */
    protected static final String JOB_ID_PROP = "jobId";
    /**
     * Duration saved at scheduling time; if it is absent, shouldReschedule returns true, and
     * unschedule removes it together with the job id.
     */
    protected static final String PREV_DURATION_CONFIG_PROP = "duration_prop";
    protected static final String TIME_OF_DAY_PROP = "time_of_day";
    protected static final String TIME_PROP = "time_prop";
    protected static final String CATEGORY = "cleanup";
    /**
     * Only the presence of this property is checked, so any value forces a reschedule.
     */
    protected static final String FORCE_RESCHEDULE_PROP = "force_reschedule";
    
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	public void activate(ComponentContext context) {
        try (ClosableResolver loggedInResolver = getClosableResourceFactory().getResolver("fmdita-serviceuser")) {
        	log.debug("Activating PurgeServiceBase component");
        	ResourceResolver resolver = loggedInResolver.getResolver();
            Session configUpdaterSession = resolver.adaptTo(Session.class);
            Node configNode = getOrCreateConfigNode(configUpdaterSession);

            // A null config node means nothing is scheduled and the session is not saved.
            if (configNode != null) {
                // unschedule cron-job if present
                unschedule(configNode);
                // schedule new cron-job
                String jobId = schedule(configNode);
                // When the duration is 0, schedule returns null; under JCR rules, setting a null
                // value removes the property, so no job id stays stored.
                configNode.setProperty(JOB_ID_PROP, jobId);
                configNode.setProperty(PREV_DURATION_CONFIG_PROP, getPurgeDuration().longValue());
                configNode.setProperty(TIME_OF_DAY_PROP, getPurgeTime());
                // Nothing above persists until this save, including the property removals made by
                // unschedule.
                configUpdaterSession.save();
                log.info("Scheduled '{}' job for {}", jobId, getServiceName());
            }
            
        } catch (RepositoryException | LoginException e) {
            // Only the message is logged, and activate returns normally with no job scheduled.
            log.error("{} :: activate - Cleanup cron-job scheduling failed {}", getServiceName(), e.getMessage());
        }
	}

    /**
     * Unschedule cron-job
     */
    public void deactivate() {
        try (ClosableResolver loggedInResolver = getClosableResourceFactory().getResolver("fmdita-serviceuser")) {
        	ResourceResolver resolver = loggedInResolver.getResolver();
            Session configUpdaterSession = resolver.adaptTo(Session.class);
            Node configNode = getOrCreateConfigNode(configUpdaterSession);

            // unschedule accepts a null node, and the save then commits any properties it removed.
            unschedule(configNode);
            configUpdaterSession.save();
            log.info("Unscheduled task for {}", getServiceName());
        } catch (RepositoryException | LoginException e) {
            log.error("{} deactivation failed with error: {}", getServiceName(), e.getMessage());
        }
    }
	
    /**
     * Schedule Job
     *
     * @throws RepositoryException
     */
    public String schedule(Node configNode) throws RepositoryException {
        // prevents scheduling job for cleanup if duration is set to 0
        // 0 -- no cleanup will happen
        if (getPurgeDuration() == 0)
            return null;

        // otherwise, schedules cleanup job
        Map<String, Serializable> config = new HashMap<>();
        // A path stored on the config node under the subclass's property name overrides the
        // default cleanup path, and that same name becomes the key in the job config.
        Property pathNodeProp = NodeUtils.getPropertyIfExists(configNode, getPathNodeProp());
        String cleanupPath = getDefaultCleanupPath();
        if (pathNodeProp != null) {
            cleanupPath = pathNodeProp.getString();
        }
        
        config.put(getPathNodeProp(), cleanupPath);
        config.put(TIME_PROP, getDefaultTimeProp());

        Date startDate = getStartTime();
        log.info("Scheduling in {} starting at {}", getServiceName(), startDate);

        // The period is TimeUnit.DAYS.toSeconds(1), which is 86400 seconds, counted from the start
        // date parsed from getPurgeTime.
        return getScheduler().Schedule(getCleanUpJob(), config, startDate, getJobTitle(), CATEGORY, -1, TimeUnit.DAYS.toSeconds(1));
    }

    /**
     * Check whether job needs to be rescheduled.
     * Reschedules only if duration or time of day is changed
     *
     * @return true if rescheduling needs to be done for cron job
     */
    public boolean shouldReschedule(Node configNode) {
        try {
            // A missing node or a missing stored duration means no earlier schedule is known, so
            // rescheduling is requested.
            if (configNode != null && configNode.hasProperty(PREV_DURATION_CONFIG_PROP)) {
            	if(configNode.hasProperty(FORCE_RESCHEDULE_PROP)) {
            		return true;
            	}
                long prevDuration = configNode.getProperty(PREV_DURATION_CONFIG_PROP).getLong();
                long currentDuration = getPurgeDuration();
                String prevTime = NodeUtils.getStringProperty(configNode, TIME_OF_DAY_PROP, null);
                String purgeTime = getPurgeTime();
                // Example: a stored 7 and current 7 with both times "02:00" gives false. Changing
                // either value, or a missing stored time (equals(null) is false), gives true.
                return prevDuration != currentDuration || !purgeTime.equals(prevTime);
            } else {
                return true;
            }
        } catch (RepositoryException e) {
            log.debug("{} :: shouldReschedule - Could not get reschedule infomation from node {}", getServiceName(), e.getMessage());
            // Read failures lead to rescheduling rather than skipping it.
            return true;
        }
    }

    /**
     * Unschedules the job
     *
     * @return true if cron was successfully unscheduled. false otherwise
     */
    public boolean unschedule(Node configNode) {
        boolean bRet = false;
        try {
            if (configNode != null && configNode.hasProperty(JOB_ID_PROP)) {
                String jobId = configNode.getProperty(JOB_ID_PROP).getString();
                // If the scheduler reports failure, bRet stays false and the stored id is kept, so
                // a later call can retry.
                bRet = (jobId != null && getScheduler().Unschedule(jobId));

                if (bRet) {
                    configNode.getProperty(JOB_ID_PROP).remove();
                    // The time of day is kept, but removing the duration makes shouldReschedule
                    // return true afterwards. No save happens here, so callers must save.
                    NodeUtils.removePropertyIfExists(configNode, PREV_DURATION_CONFIG_PROP);
                    log.info("Unscheduled '{}' job for purging in {}", jobId, getServiceName());
                }
            }
        } catch (RepositoryException e) {
            log.error("Could not unschedule in {} :: unSchedule :: {}", getServiceName(), e.getMessage());
        }
        return bRet;
    }
    
    /**
     * Get start run time of job
     */
    Date getStartTime() {
        return MiscUtils.getParsedTime(getPurgeTime()).getTime();
    }
    
    /**
     * Hooks each subclass implements; a getPurgeDuration of 0 disables scheduling.
     */
    protected abstract String getServiceName();
    protected abstract Node getOrCreateConfigNode(Session session);
    protected abstract String getPurgeTime();
    protected abstract Long getPurgeDuration();
    protected abstract org.apache.sling.commons.scheduler.Job getCleanUpJob();
    protected abstract String getPathNodeProp();
    protected abstract String getDefaultCleanupPath();
    protected abstract String getJobTitle();
    protected abstract String getDefaultTimeProp();
    protected abstract ClosableResourceFactory getClosableResourceFactory();
    protected abstract JobScheduler getScheduler();

}
