/*
 * OSGi service that starts a workflow model by name on a JCR path payload. Both startWorkflow
 * overloads get a WorkflowSession for the given JCR session from the injected WorkflowService.
 * They then look up the model, build WorkflowData of type JCR_PATH, copy the metadata entries into
 * it and start the workflow. startWorkflowWithServiceUser opens a ClosableState for
 * fmdita-serviceuser and runs the same path with that session. The bind and unbind methods manage
 * the two references.
 */
package com.adobe.fmdita.common;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(StartWorkflow.class)
@Properties({
        @Property(name = "service.description", value = "Generic Workflow starting service"),
        @Property(name = "service.vendor", value = "Adobe")
}
)
public class StartWorkflow {

    @Reference
    private WorkflowService workflowService;

    @Reference
    protected SlingRepository repository;

    protected static final Logger LOG =  LoggerFactory.getLogger(StartWorkflow.class);

    // this implements workflow session scoped to the current JCR session.
    public void startWorkflow(Session session, String payloadPath, String workflowName) throws WorkflowException {
        // Passes a new empty map, so no metadata entries are added.
        startWorkflow(session, payloadPath, workflowName, new HashMap<>());
    }

    public void startWorkflow(Session session, String payloadPath, String workflowName, Map<String, Object> metadata) throws WorkflowException {
        try {
            WorkflowSession wfSession = workflowService.getWorkflowSession(session);
            WorkflowModel wfModel = wfSession.getModel(workflowName);
            WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", payloadPath);
            // Entries are copied into the workflow data's own metadata map, so later changes to
            // the caller's map are not seen by the started workflow.
            metadata.keySet().forEach(key -> {
                wfData.getMetaDataMap().put(key, metadata.get(key));
            });
            wfSession.startWorkflow(wfModel, wfData);
        } catch (WorkflowException ex) {
            LOG.warn("Error: Failed to start workflow {} with error : ", workflowName, ex);
            // Logged and rethrown, so callers still see the failure.
            throw ex;
        }
    }

    public void startWorkflowWithServiceUser(String payloadPath, String workflowName, Map<String, Object> metadata) throws WorkflowException {
        // try-with-resources closes the state once startWorkflow returns or throws.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            Session serviceSession = loggedInState.getSession();
            startWorkflow(serviceSession, payloadPath, workflowName, metadata);
        } catch (RepositoryException e) {
            LOG.warn("Can not initalize the startWorkflowWithServiceUser {}", e.getMessage());
        }
    }



    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    protected void unbindWorkflowService(WorkflowService service) {
        // The field is cleared only if the departing service is the one held, so a newer binding
        // is kept.
        if (this.workflowService == service) {
            this.workflowService = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
