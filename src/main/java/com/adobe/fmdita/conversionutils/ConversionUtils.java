/*
 * Starts workflows that convert HTML, IDML or Word input into DITA, and sends an OSGi event when a
 * conversion finishes. The component stores itself in a static field on activation, so the static
 * entry points can reach the injected StartWorkflow service. Each convert method picks a workflow
 * model and gathers sourcePath, destPath and createRev metadata, then calls
 * startConversionWorkflow. That method creates and saves a conversion history node, adds its path
 * to the metadata and starts the workflow. triggerNotificationEvent later reads the status and
 * paths back from such a history node and sends them in an event.
 */
package com.adobe.fmdita.conversionutils;

import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.StartWorkflow;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConversionUtils {

    @Reference
    private WorkflowService workflowService;

    @Reference
    private StartWorkflow startWorkflow;
    
    /**
     * Set by activate and null until then. startConversionWorkflow dereferences it, so conversions
     * can start only after the component has been activated.
     */
    private static ConversionUtils instance = null;
    
    public static ConversionUtils getInstance(){
        return instance;
    }
    
    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        instance = this;
    }

    protected static final Logger LOG = LoggerFactory.getLogger(ConversionUtils.class);

    /**
     * Topic of the event sent by triggerNotificationEvent.
     */
    public static final String CONVERSION_COMPLETE_EVENT = "com/adobe/fmdita/conversion/complete";

    public static void convertHtmlToDita(Session session, String inputFile, String destPath, boolean createRev) throws WorkflowException, RepositoryException {

        String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/h2d-transform");

        // A zip input selects the htmlziptodita model in place of h2d-transform; any other input
        // keeps the first model.
        if (PathUtils.checkExtension(inputFile, Arrays.asList("zip"))) {
            workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/htmlziptodita");
        }

        Map<String, Object> metadata = new HashMap<String, Object>();
        // FilenameUtils.getFullPath keeps the folder with its trailing separator, so
        // /content/dam/docs/guide.html gives /content/dam/docs/ as sourcePath.
        metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
        metadata.put("destPath", destPath);
        metadata.put("createRev", createRev);

        // The session's user and the current time in milliseconds are passed as userId and
        // dateAdded for the history record.
        startConversionWorkflow(session, session.getUserID(),
                System.currentTimeMillis(), inputFile, workflowName, "HTML", metadata);
    }

    public static void convertIdmlToDita(Session session, String inputFile, String destPath, boolean createRev) throws WorkflowException, RepositoryException {

        String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/idmltodita");

        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
        metadata.put("destPath", destPath);
        metadata.put("createRev", createRev);

        startConversionWorkflow(session, session.getUserID(),
                System.currentTimeMillis(), inputFile, workflowName, "IDML", metadata);
    }

    public static void convertWordToDita(Session session, String inputFile, String destPath, String style2tagMap, boolean createRev) throws WorkflowException, RepositoryException {

        String workflowName = AEMVarsImpl.getInstance().getWorkflowModel("/models/word2dita");

        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("sourcePath", FilenameUtils.getFullPath(inputFile));
        metadata.put("destPath", destPath);
        metadata.put("createRev", createRev);
        // Word conversion is the only one here that also forwards style2tagMap to the workflow.
        metadata.put("style2tagMap", style2tagMap);

        startConversionWorkflow(session, session.getUserID(),
                System.currentTimeMillis(), inputFile, workflowName, "DOCX", metadata);
    }

    public static void startConversionWorkflow(Session session, String userId, Long dateAdded, String payloadPath, String workflowName,
            String fileType, Map<String, Object> metadata) throws WorkflowException, RepositoryException {
        try {
            // Used only to stamp the queueing log message.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            //create history node for this conversion 
            String historyNodePath = ConversionOutput.generateConversionHistoryNode(payloadPath, session);
            LOG.info("created historyNode" + historyNodePath);

            // Created after the history node because it records that node as its output history
            // and then writes itself into it.
            ConversionOutput convOutput = new ConversionOutput(payloadPath, fileType, userId, dateAdded);

            //set the history node path on the output
            convOutput.setOutputHistory(historyNodePath);

            //write changes into the history node
            convOutput.saveToHistoryNode(session);

            // Persists the history node and its properties before the workflow is queued, since
            // the workflow metadata will point to that node.
            session.save();

            Date resultdate = new Date(System.currentTimeMillis());
            LOG.info("Queueing workflow for" + payloadPath + sdf.format(resultdate));

            LOG.info("Workflow to start: {}", workflowName);

            // Mutates the caller's map, so after this call it also holds the history node path
            // under ConversionOutputHistory.
            metadata.put("ConversionOutputHistory", historyNodePath);
            //start conversion workflow with user supplied metadata
            instance.startWorkflow.startWorkflow(session, payloadPath, workflowName, metadata);

        } catch (WorkflowException | RepositoryException ex) {
            // Only workflow and repository errors are logged here, then rethrown unchanged; other
            // runtime exceptions pass up without this log.
            LOG.warn("Error: Failed to start conversion workflow with error", ex);
            throw ex;
        }
    }

    public static void triggerNotificationEvent(Node historyNode) {
        try {
            String status = NodeUtils.getStringProperty(historyNode, "status", "");
            String filePath = NodeUtils.getStringProperty(historyNode, "filePath", "");
            String outputPath = NodeUtils.getStringProperty(historyNode, "outputPath", "");
            // A history node without a logs.txt child throws here, so no event is sent and the
            // failure is only logged in the catch below.
            String logPath = historyNode.getNode("logs.txt").getPath();
            // event properties
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("status", status);
            properties.put("filePath", filePath);
            properties.put("outputPath", outputPath);
            properties.put("logPath", logPath);

            LOG.info("Sending conversion complete event for path " + filePath);
            // create & send the event
            Event postProcessCompleteEvent = new Event(CONVERSION_COMPLETE_EVENT, properties);
            // Sent through the event admin held by ReferenceManagement. OSGi sendEvent delivers to
            // handlers synchronously before it returns.
            ReferenceManagement.eventAdmin.sendEvent(postProcessCompleteEvent);

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so a failed notification does not reach the
            // caller.
            LOG.warn("Error: Failed to send conversion complete event for history node: {}", historyNode, e);
        }

    }

    /**
     * Bind {@link WorkflowService}.
     */
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * Unbind {@link WorkflowService}.
     */
    protected void unbindWorkflowService(WorkflowService service) {
        // Clears the field only when the service being removed is the one held, so unbinding an
        // older service after a newer one was bound keeps the newer one.
        if (this.workflowService == service) {
            this.workflowService = null;
        }
    }

    /*
     * Bind start workflow service
     */
    protected void bindStartWorkflow(StartWorkflow startWorkflow) {
        this.startWorkflow = startWorkflow;
    }

    /**
     * Unbind start workflow service
     */
    protected void unbindStartWorkflow(StartWorkflow workflow) {
        // Same guard as unbindWorkflowService, applied to the StartWorkflow reference that
        // startConversionWorkflow reaches through instance.
        if (this.startWorkflow == workflow) {
            this.startWorkflow = null;
        }
    }
}
