/*
 * Listens for repository events on .xml, .ditamap and .dita assets under /content/dam and on the
 * move operation path, queueing a PostProcessVersion job for each. activate reads the launcher
 * switch and, unless postprocess.version is off, sets up the VersionReferenceCache storage with a
 * service session. It saves that setup and then starts the worker threads, which share the job
 * queue and a processing array. handleEvent appends a job under the queue lock and wakes the
 * workers. deactivate aborts each task, wakes any worker waiting on the queue, and joins every
 * thread.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.postprocess.PostProcessObservationBase;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.TopologyUpdateProvider;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;

import java.util.LinkedList;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The LDAP filter matches a path under /content/dam ending in .xml, .ditamap or .dita, or exactly
 * /fmdita/operation/move.
 */
@Component(immediate = true,metatype=true)
@Service
@Properties(@Property(name = "event.filter",value="(|(|(path=/content/dam/*.xml)(|(path=/content/dam/*.ditamap)(path=/content/dam/*.dita)))(path=/fmdita/operation/move))"))
public class PostProcessVersionObservation extends PostProcessObservationBase implements EventHandler{

	@Property(
			boolValue = true,
			label = "Enable Version Postprocessing",
			description = "Postprocess DITA versions for link patching")

	private static final String POSTPROCESS_VERSION = "postprocess.version";

	@Reference
	protected ResourceResolverFactory resolverFactory;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	TopologyUpdateProvider topology;

	public static final String VALIDATE_EVENT = "com/adobe/fmdita/postprocess/version/validate";
	public static final String MOVE_EVENT = "com/adobe/fmdita/postprocess/version/move";
	/**
	 * Shared by this handler and every worker; all access holds its monitor, and notifyAll on it
	 * wakes workers waiting for jobs.
	 */
	private final LinkedList<PostProcessVersion> queue=new LinkedList<>();

	/**
	 * One slot per worker index; the same array is handed to every task.
	 */
	private String[] processing;

	private int threadpool_size;

	private Thread[] threads;

	private PostProcessVersionThread[] tasks;

	@Activate
	public void activate(Map<String,Object> properties) {
		ResourceResolver adminresolver=null;
		try{

			try(ClosableResolver cResolver=new ClosableResolver(this.resolverFactory,"fmdita-serviceuser"))
			{

				// Read before the postprocess.version check. Returning early below leaves threads
				// null, so handleEvent then drops every event.
				isEnabled=PropertiesUtil.toBoolean(cfgMgr.getConfig("postprocess.enablelaunchers"), true);

				if(!PropertiesUtil.toBoolean(properties.get(POSTPROCESS_VERSION), true))
				{
					return;
				}

				adminresolver=cResolver.getResolver();

				Session session=adminresolver.adaptTo(Session.class);

				// The storage is set up and saved before any worker starts, so the first job
				// already finds it.
				VersionReferenceCache.init(session);

				session.save();

				initThreads();

			}
		}catch(Exception e) {

			log.error("Unable to start post processing service due to ",e);

		}finally {

			if(adminresolver!=null)
				adminresolver.close();

		}
	}


	@Override
	public void initThreads() {

		threadpool_size=PropertiesUtil.toInteger(cfgMgr.getConfig("postprocess.threads"), 1);
		threadpool_size=1;

		processing = new String[threadpool_size];
		threads = new Thread[threadpool_size];
		tasks = new PostProcessVersionThread[threadpool_size];

		for (int i = 0; i < threadpool_size; i++) {
			// Each task gets its index, the shared queue and the shared processing array; the
			// thread name carries the same index.
			tasks[i] = new PostProcessVersionThread(i, queue, processing);
			threads[i] = new Thread(tasks[i], "PVThread"+i);
			threads[i].start();
		}
	}


	@Override
	public void deinitThreads() {

		for (int i = 0; i < threadpool_size; i++) {

			try {
				// Every task is told to abort before the wake-up below, so a woken worker sees the
				// abort instead of waiting again.
				tasks[i].abort();
			}catch (Exception e) {
				log.error("Current thread was interruped");
			}
		}
		synchronized (queue) {

			// Wakes workers blocked waiting on the queue so they can exit; it is done under the
			// lock because notifyAll requires the monitor.
			queue.notifyAll();

		}
		for (int i = 0; i < threadpool_size; i++) {
			try {
				// Waits for each worker to finish, so no job is still running when deactivation
				// completes.
				threads[i].join();

			}catch(Exception e)
			{
				log.error("Current thread was interruped");
			}

		}

	}
	@Override
	public void handleEvent(Event event) {
		// queued only when the workers run (postprocess.version); they take the payload's new versions
		if (!isEnabled || threads == null)
			return;
		synchronized (queue) {
			// The event's path and topic become the job's payload and operation; no session is
			// passed, so each job opens and closes its own service resolver.
			queue.add(new PostProcessVersion((String) event.getProperty("path"), event.getTopic(), resolverFactory));
			queue.notifyAll();
		}
	}

	@Deactivate
	public void deactivate(Map<String,Object> properties) {

		deinitThreads();

	}


	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		// Clears the field only if the service being removed is the one held, so a newer binding
		// is not wiped.
		if (this.resolverFactory == factory)
			this.resolverFactory = null;
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil util) {
		if (this.cfgMgr == util)
			this.cfgMgr = null;
	}

	protected void bindTopology(TopologyUpdateProvider topology) {
		this.topology = topology;
	}

	protected void unbindTopology(TopologyUpdateProvider provider) {
		if (this.topology == provider)
			this.topology = null;
	}


}
