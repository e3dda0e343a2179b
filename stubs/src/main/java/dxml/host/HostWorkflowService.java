// Part of the host stand-in (not the project's code): the workflow engine, for both workflow APIs.
package dxml.host;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import dxml.host.api.HostMetaDataMap;
import dxml.host.api.HostWorkItem;
import dxml.host.api.HostWorkflowData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs workflows. A model is a repository node (its path is the model id) with a child "steps" whose
 * children, in order, name in their property "process" the process.label of a WorkflowProcess service
 * (com.day.cq or com.adobe.granite API) and may have a child "metaData" whose properties are the step's
 * arguments (e.g. PROCESS_ARGS). A started workflow is recorded under /var/workflow/instances (model,
 * payload, status RUNNING, COMPLETED or ABORTED, error) and its steps run later, in order, each with a
 * session of its own that is saved after every step. A model with no steps is recorded only.
 * <p>
 * It is also the launcher: each node under LAUNCHERS names in "pattern" a regular expression of paths, in
 * "changes" the kinds of change (ADDED, CHANGED, REMOVED) and in "workflow" a model. A resource event of that
 * kind on a matching path (or on the jcr:content of a matching file) starts the model on that path, unless a
 * workflow of that model on that payload already waits for its run.
 */
final class HostWorkflowService implements WorkflowService, EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(HostWorkflowService.class);
    static final String INSTANCES = "/var/workflow/instances";
    static final String LAUNCHERS = "/libs/settings/workflow/launcher/config";

    private final BundleContext bc;
    private final SlingRepository repository;
    private final ResourceResolverFactory resolverFactory;
    private final Consumer<Runnable> async;
    private final AtomicLong ids = new AtomicLong();
    private final Set<String> waiting = ConcurrentHashMap.newKeySet();

    HostWorkflowService(BundleContext bc, SlingRepository repository, ResourceResolverFactory resolverFactory,
            Consumer<Runnable> async) {
        this.bc = bc;
        this.repository = repository;
        this.resolverFactory = resolverFactory;
        this.async = async;
    }

    @Override
    public WorkflowSession getWorkflowSession(Session session) {
        return new CqSession(session);
    }

    @Override
    public void handleEvent(Event event) {
        String path = (String) event.getProperty("path");
        String kind = event.getTopic().substring(event.getTopic().lastIndexOf('/') + 1);
        String file = path.endsWith("/jcr:content") ? path.substring(0, path.lastIndexOf('/')) : path;
        Session session = null;
        try {
            session = repository.loginAdministrative(null);
            NodeIterator configs = session.nodeExists(LAUNCHERS) ? session.getNode(LAUNCHERS).getNodes() : null;
            while (configs != null && configs.hasNext()) {
                Node config = configs.nextNode();
                // AEM launcher configurations give the path regex in glob and the kinds of change
                // as a number in eventType, and also filter on nodetype, enabled and conditions;
                // this stub reads only pattern, changes and workflow.
                String pattern = config.getProperty("pattern").getString();
                String payload = path.matches(pattern) ? path : file.matches(pattern) ? file : null;
                String model = config.getProperty("workflow").getString();
                if (payload != null && List.of(strings(config.getProperty("changes").getValues())).contains(kind)
                        && waiting.add(model + " " + payload)) {
                    LOG.info("Launcher {} on {} {}", config.getName(), kind, payload);
                    start((Model) new CqSession(session).getModel(model), new HostWorkflowData("JCR_PATH", payload));
                }
            }
        } catch (RepositoryException | WorkflowException e) {
            LOG.warn("Launchers failed on {} {}", kind, path, e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    /** A model: its id and steps. */
    private static final class Model implements WorkflowModel {
        final String id;
        final List<Step> steps = new ArrayList<>();

        Model(String id) {
            this.id = id;
        }
    }

    private static final class Step {
        final String process;
        final HostMetaDataMap args = new HostMetaDataMap();

        Step(String process) {
            this.process = process;
        }
    }

    /** The workflow session of the com.day.cq API over a JCR session. */
    private final class CqSession implements WorkflowSession {
        private final Session session;

        CqSession(Session session) {
            this.session = session;
        }

        @Override
        public WorkflowModel getModel(String id) throws WorkflowException {
            try {
                if (id == null || !session.nodeExists(id)) {
                    throw new WorkflowException("No workflow model at " + id);
                }
                Model model = new Model(id);
                Node node = session.getNode(id);
                NodeIterator steps = node.hasNode("steps") ? node.getNode("steps").getNodes() : null;
                while (steps != null && steps.hasNext()) {
                    Node s = steps.nextNode();
                    Step step = new Step(s.hasProperty("process") ? s.getProperty("process").getString() : null);
                    if (s.hasNode("metaData")) {
                        for (PropertyIterator it = s.getNode("metaData").getProperties(); it.hasNext();) {
                            Property p = it.nextProperty();
                            if (!p.getName().startsWith("jcr:")) {
                                step.args.put(p.getName(), p.isMultiple() ? strings(p.getValues()) : p.getString());
                            }
                        }
                    }
                    model.steps.add(step);
                }
                return model;
            } catch (RepositoryException e) {
                throw new WorkflowException("Cannot read workflow model " + id, e);
            }
        }

        @Override
        public WorkflowData newWorkflowData(String payloadType, Object payload) {
            return new HostWorkflowData(payloadType, payload);
        }

        @Override
        public void startWorkflow(WorkflowModel workflowModel, WorkflowData data) throws WorkflowException {
            start((Model) workflowModel, data);
        }
    }

    /** The workflow session of the com.adobe.granite API: adapts to its Session and ResourceResolver. */
    private static final class GraniteSession implements com.adobe.granite.workflow.WorkflowSession {
        private final Session session;
        private final ResourceResolver resolver;

        GraniteSession(Session session, ResourceResolver resolver) {
            this.session = session;
            this.resolver = resolver;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T adaptTo(Class<T> type) {
            if (type == Session.class) {
                return (T) session;
            }
            return type == ResourceResolver.class ? (T) resolver : null;
        }
    }

    private static String[] strings(Value[] values) throws RepositoryException {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].getString();
        }
        return strings;
    }

    private void start(Model model, WorkflowData data) throws WorkflowException {
        HostWorkflowData workflowData;
        if (data instanceof HostWorkflowData) {
            workflowData = (HostWorkflowData) data;
        } else {
            workflowData = new HostWorkflowData(data.getPayloadType(), data.getPayload());
            workflowData.getMetaDataMap().putAll(data.getMetaDataMap());
        }
        String instance;
        Session session = null;
        try {
            session = repository.loginAdministrative(null);
            // AEM files instances under a server folder and a date folder; here each instance is a
            // direct child of INSTANCES, named by the current milliseconds and a counter joined by
            // an underscore.
            Node node = JcrUtils.getOrCreateByPath(INSTANCES + "/" + System.currentTimeMillis() + "_" + ids.incrementAndGet(),
                    "sling:Folder", "nt:unstructured", session, false);
            node.setProperty("modelId", model.id);
            node.setProperty("payloadType", workflowData.getPayloadType());
            node.setProperty("payload", String.valueOf(workflowData.getPayload()));
            node.setProperty("startTime", Calendar.getInstance());
            node.setProperty("status", model.steps.isEmpty() ? "COMPLETED" : "RUNNING");
            session.save();
            instance = node.getPath();
        } catch (RepositoryException e) {
            throw new WorkflowException("Cannot start workflow " + model.id, e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
        LOG.info("Workflow {} started on {} ({})", model.id, workflowData.getPayload(), instance);
        if (!model.steps.isEmpty()) {
            async.accept(() -> run(model, workflowData, instance));
        }
    }

    private void run(Model model, HostWorkflowData data, String instance) {
        waiting.remove(model.id + " " + data.getPayload());
        String status = "COMPLETED";
        String error = null;
        Session session = null;
        ResourceResolver resolver = null;
        try {
            session = repository.loginAdministrative(null);
            resolver = resolverFactory.getResourceResolver(
                    Collections.singletonMap("user.jcr.session", (Object) session));
            HostWorkItem item = new HostWorkItem(data);
            for (Step step : model.steps) {
                Object process = process(step.process);
                LOG.info("Workflow {} on {}: step {}", model.id, data.getPayload(), step.process);
                if (process instanceof com.day.cq.workflow.exec.WorkflowProcess) {
                    ((com.day.cq.workflow.exec.WorkflowProcess) process).execute(item, new CqSession(session), step.args);
                } else if (process instanceof com.adobe.granite.workflow.exec.WorkflowProcess) {
                    ((com.adobe.granite.workflow.exec.WorkflowProcess) process).execute(item,
                            new GraniteSession(session, resolver), step.args);
                } else {
                    throw new WorkflowException("No workflow process with process.label " + step.process);
                }
                session.save();
            }
        } catch (Throwable t) {
            // Any throwable from a step ends the instance at once as ABORTED, with no retry; AEM
            // retries a failing process step and then leaves the instance waiting on a failure
            // item rather than ending it.
            status = "ABORTED";
            error = t.toString();
            LOG.warn("Workflow {} on {} aborted", model.id, data.getPayload(), t);
        } finally {
            if (resolver != null) {
                resolver.close();
            }
            if (session != null) {
                session.logout();
            }
        }
        record(instance, status, error);
    }

    private Object process(String label) throws Exception {
        for (Class<?> type : new Class<?>[] {com.day.cq.workflow.exec.WorkflowProcess.class,
                com.adobe.granite.workflow.exec.WorkflowProcess.class}) {
            ServiceReference<?>[] refs = bc.getServiceReferences(type.getName(), null);
            for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                if (label != null && label.equals(ref.getProperty("process.label"))) {
                    return bc.getService(ref);
                }
            }
        }
        return null;
    }

    private void record(String instance, String status, String error) {
        Session session = null;
        try {
            session = repository.loginAdministrative(null);
            Node node = session.getNode(instance);
            node.setProperty("status", status);
            node.setProperty("endTime", Calendar.getInstance());
            if (error != null) {
                node.setProperty("error", error);
            }
            session.save();
        } catch (RepositoryException e) {
            LOG.warn("Cannot record workflow instance {}", instance, e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }
}
