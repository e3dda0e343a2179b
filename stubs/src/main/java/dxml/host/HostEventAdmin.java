// Part of the host stand-in (not the project's code): the OSGi EventAdmin and Sling's resource events.
package dxml.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.jackrabbit.api.observation.JackrabbitEvent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers events to the EventHandler services whose event.topics and event.filter match; postEvent
 * delivers later, in order. Also turns repository changes (JCR observation) into the Sling resource
 * events org/apache/sling/api/resource/Resource/ADDED|CHANGED|REMOVED with path, userid and resourceType.
 */
final class HostEventAdmin implements EventAdmin, EventListener {

    private static final Logger LOG = LoggerFactory.getLogger(HostEventAdmin.class);
    private static final String TOPIC = "org/apache/sling/api/resource/Resource/";

    private final BundleContext bc;
    private final Consumer<Runnable> async;
    private Session observed;

    HostEventAdmin(BundleContext bc, Consumer<Runnable> async) {
        this.bc = bc;
        this.async = async;
    }

    @Override
    public void postEvent(Event event) {
        async.accept(() -> sendEvent(event));
    }

    @Override
    public void sendEvent(Event event) {
        ServiceReference<?>[] refs;
        try {
            // Handlers are looked up anew for each event and called in turn on the calling thread;
            // unlike Apache Felix EventAdmin, this ignores event.delivery and never times out or
            // blacklists a slow handler.
            refs = bc.getServiceReferences(EventHandler.class.getName(), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
            if (topicMatches(ref.getProperty("event.topics"), event.getTopic()) && filterMatches(ref.getProperty("event.filter"), event)) {
                EventHandler handler = (EventHandler) bc.getService(ref);
                try {
                    handler.handleEvent(event);
                } catch (Throwable t) {
                    LOG.warn("Event handler {} failed on {} {}", handler.getClass().getName(), event.getTopic(), event.getProperty("path"), t);
                }
            }
        }
    }

    private static boolean topicMatches(Object topics, String topic) {
        String[] list = topics instanceof String[] ? (String[]) topics : topics == null ? new String[0] : new String[] {topics.toString()};
        for (String t : list) {
            if (t.equals("*") || t.equals(topic) || (t.endsWith("/*") && topic.startsWith(t.substring(0, t.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private boolean filterMatches(Object filter, Event event) {
        String f = filter instanceof String[] ? ((String[]) filter)[0] : (String) filter;
        try {
            return f == null || f.isEmpty() || event.matches(bc.createFilter(f));
        } catch (Exception e) {
            LOG.warn("Bad event.filter {}", f, e);
            return false;
        }
    }

    /** Starts watching the whole repository with the session (kept open until close()). */
    void observe(Session session) throws RepositoryException {
        observed = session;
        int types = javax.jcr.observation.Event.NODE_ADDED | javax.jcr.observation.Event.NODE_REMOVED
                | javax.jcr.observation.Event.PROPERTY_ADDED | javax.jcr.observation.Event.PROPERTY_CHANGED
                | javax.jcr.observation.Event.PROPERTY_REMOVED;
        session.getWorkspace().getObservationManager().addEventListener(this, types, "/", true, null, null, false);
    }

    void close() {
        if (observed != null) {
            observed.logout();
            observed = null;
        }
    }

    /** One batch of repository changes: one event per node (a new node's properties count as its ADDED, a removed one's as its REMOVED). */
    @Override
    public void onEvent(EventIterator events) {
        Set<String> added = new LinkedHashSet<>();
        Set<String> removed = new LinkedHashSet<>();
        Set<String> changed = new LinkedHashSet<>();
        String user = null;
        try {
            while (events.hasNext()) {
                javax.jcr.observation.Event e = events.nextEvent();
                if (e instanceof JackrabbitEvent && !((JackrabbitEvent) e).isExternal()) {
                    user = e.getUserID();
                }
                String path = e.getPath();
                if (e.getType() == javax.jcr.observation.Event.NODE_ADDED) {
                    added.add(path);
                } else if (e.getType() == javax.jcr.observation.Event.NODE_REMOVED) {
                    removed.add(path);
                } else {
                    String node = path.lastIndexOf('/') == 0 ? "/" : path.substring(0, path.lastIndexOf('/'));
                    changed.add(node);
                }
            }
            changed.removeAll(added);
            // a removed node, or one under it, gets its REMOVED alone
            changed.removeIf(node -> removed.stream().anyMatch(r -> node.equals(r) || node.startsWith(r + "/")));
            observed.refresh(false);
        } catch (RepositoryException e) {
            LOG.warn("Could not read repository events", e);
        }
        List<Event> out = new ArrayList<>();
        for (String path : removed) {
            out.add(resourceEvent("REMOVED", path, user));
        }
        for (String path : added) {
            out.add(resourceEvent("ADDED", path, user));
        }
        for (String path : changed) {
            out.add(resourceEvent("CHANGED", path, user));
        }
        out.forEach(this::postEvent);
    }

    private Event resourceEvent(String kind, String path, String user) {
        // Only path, userid and resourceType are set here; Sling's own resource events can also
        // carry resourceSuperType and the names of added, changed and removed properties.
        Map<String, Object> props = new HashMap<>();
        props.put("path", path);
        if (user != null) {
            props.put("userid", user);
        }
        try {
            if (!"REMOVED".equals(kind) && observed.nodeExists(path)) {
                Node node = observed.getNode(path);
                props.put("resourceType", node.hasProperty("sling:resourceType")
                        ? node.getProperty("sling:resourceType").getString() : node.getPrimaryNodeType().getName());
            }
        } catch (RepositoryException e) {
            LOG.debug("No resource type for {}", path, e);
        }
        return new Event(TOPIC + kind, props);
    }
}
