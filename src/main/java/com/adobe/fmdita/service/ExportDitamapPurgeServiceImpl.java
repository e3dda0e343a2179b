package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.concurrent.TimeUnit;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.commons.scheduler.Job;
import org.osgi.service.component.ComponentContext;

/**
 * Once a day, at the configured time, removes the map exports under /var/dxml/exports that are
 * older than the configured number of days (0 turns the purge off). Its scheduling state is kept
 * on /var/dxml/config/exportpurge.
 */
@Component(metatype = true, immediate = true, label = "DXML Export Purge")
@Service(ExportDitamapPurgeService.class)
public class ExportDitamapPurgeServiceImpl extends PurgeServiceBase implements ExportDitamapPurgeService {

	static final String CONFIG_NODE_PATH = "/var/dxml/config/exportpurge";
	static final String EXPORTS_PATH = "/var/dxml/exports";
	static final String PATH_PROP = "cleanupPath";

	@Property(longValue = 7, label = "Days an export is kept (0: never purged)")
	static final String PURGE_DURATION = "purge.duration";

	@Property(value = "00:00", label = "Time of day of the purge (HH:mm)")
	static final String PURGE_TIME = "purge.time";

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@Reference
	private JobScheduler jobScheduler;

	private Long purgeDuration;
	private String purgeTime;

	@Activate
	@Override
	public void activate(ComponentContext context) {
		Dictionary<String, Object> properties = context.getProperties();
		// These values are set before super.activate, so the getters already return them during
		// activation.
		purgeDuration = PropertiesUtil.toLong(properties.get(PURGE_DURATION), 7L);
		// The time is expected in HH:mm form, e.g. "02:30".
		purgeTime = PropertiesUtil.toString(properties.get(PURGE_TIME), "00:00");
		super.activate(context);
	}

	@Deactivate
	@Override
	public void deactivate() {
		super.deactivate();
	}

	@Override
	protected String getServiceName() {
		return "ExportDitamapPurgeService";
	}

	@Override
	protected Node getOrCreateConfigNode(Session session) {
		try {
			// Missing parent nodes are created. On failure this returns null, which callers must
			// handle.
			return JcrUtils.getOrCreateByPath(CONFIG_NODE_PATH, "nt:unstructured", session);
		} catch (RepositoryException e) {
			log.error("Unable to get the export purge configuration node", e);
			return null;
		}
	}

	@Override
	protected String getPurgeTime() {
		return purgeTime;
	}

	@Override
	protected Long getPurgeDuration() {
		return purgeDuration;
	}

	@Override
	protected Job getCleanUpJob() {
		// The age is fixed when the job is built. For example, 7 days is 604800000 ms.
		final long maxAge = TimeUnit.DAYS.toMillis(purgeDuration);
		return jobContext -> {
			// The path and time property name come from the job configuration, under PATH_PROP and
			// TIME_PROP.
			String path = (String) jobContext.getConfiguration().get(PATH_PROP);
			String timeProp = (String) jobContext.getConfiguration().get(TIME_PROP);
			// A fresh service-user resolver is used for each run and is closed when the run ends.
			try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
				Session session = loggedInResolver.getResolver().adaptTo(Session.class);
				// A missing path purges nothing and saves nothing.
				if (!session.nodeExists(path)) {
					return;
				}
				// Only exports strictly older than now minus maxAge are removed.
				long oldest = System.currentTimeMillis() - maxAge;
				NodeIterator exports = session.getNode(path).getNodes();
				while (exports.hasNext()) {
					Node export = exports.nextNode();
					// Exports without the time property are never purged.
					if (export.hasProperty(timeProp)) {
						Calendar created = export.getProperty(timeProp).getDate();
						if (created.getTimeInMillis() < oldest) {
							log.debug("Purging export {}", export.getPath());
							export.remove();
						}
					}
				}
				// Removals stay pending until this single save, so a failure before it purges
				// nothing.
				session.save();
			} catch (RepositoryException | LoginException e) {
				log.error("Purging exports under {} failed", path, e);
			}
		};
	}

	@Override
	protected String getPathNodeProp() {
		return PATH_PROP;
	}

	@Override
	protected String getDefaultCleanupPath() {
		return EXPORTS_PATH;
	}

	@Override
	protected String getJobTitle() {
		return "Export Ditamap Purge";
	}

	@Override
	protected String getDefaultTimeProp() {
		return "jcr:created";
	}

	@Override
	protected ClosableResourceFactory getClosableResourceFactory() {
		return closableResourceFactory;
	}

	@Override
	protected JobScheduler getScheduler() {
		return jobScheduler;
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
		this.closableResourceFactory = closableResourceFactory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		// Only the currently bound instance is cleared, so a late unbind of a replaced reference
		// does not null the new one.
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}

	protected void bindJobScheduler(JobScheduler jobScheduler) {
		this.jobScheduler = jobScheduler;
	}

	protected void unbindJobScheduler(JobScheduler scheduler) {
		// Only the currently bound instance is cleared, so a late unbind of a replaced reference
		// does not null the new one.
		if (this.jobScheduler == scheduler) {
			this.jobScheduler = null;
		}
	}
}
