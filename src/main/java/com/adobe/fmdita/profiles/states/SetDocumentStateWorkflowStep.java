/*
 * A workflow process step that writes a docstate value onto the payload of a work item. The target
 * state comes from the step's PROCESS_ARGS setting. It is applied through
 * ProfileService.setdocstates with a session opened as the service user, which the try block
 * closes. Only payloads of type JCR_PATH are handled, and any other payload is passed over without
 * change.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.ClosableState;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow to set the docstate property of a DAM asset
 * 
 */
@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Sets Document state for any DAM asset"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Set Document State for any DAM asset") })

public class SetDocumentStateWorkflowStep implements WorkflowProcess {

    @Reference
    private SlingRepository repository;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Activate service
     * @param properties
     */
    @Activate
    protected void activate(final Map<String, Object> properties) {

    }

    /**
     * Deactivate
     * @param properties
     */
    @Deactivate
    protected void deactivate(final Map<String, Object> properties) {
    }

    /**
     * Execute the workflow
     * @param item
     * @param wfsession
     * @param args
     * @throws WorkflowException
     */
    @Override
    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        WorkflowData wfData = item.getWorkflowData();
        // The whole process argument is used as the state name. For example, an argument of Review
        // sets docstate to Review.
        String docState = args.get("PROCESS_ARGS", String.class);

        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            Session session = loggedInState.getSession();

            if ("JCR_PATH".equals(wfData.getPayloadType())) {
                String filePath = (String) wfData.getPayload();
                // setdocstates saves at once. The path needs a jcr:content/metadata child, or an
                // exception is thrown.
                ProfileService.setdocstates(new String[] { filePath }, docState, session);
            }
        } catch (Exception e) {
            // Failures are only logged and the step does not throw, so they are not reported to
            // the workflow engine.
            log.warn("Error: in adding docstate property", e);

        }
    }

    /**
     * Bind repository
     * @param repository
     */
	protected void bindRepository(SlingRepository repository)
    {
        this.repository = repository;
    }
    protected void unbindRepository(SlingRepository repository)
    {
        if (this.repository == repository) {
            this.repository = null;
        }
	}
}
