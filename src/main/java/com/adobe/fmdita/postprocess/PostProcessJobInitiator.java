/*
 * Hands DITA post processing to an asynchronous Sling job from a workflow step. execute saves the
 * workflow session and turns the payload into the path of the original rendition's jcr:content
 * node. It then works out whether the event is an addition, a change or a removal, and queues a
 * job on the com/adobe/dxml/postprocess topic with both values as properties. The JobManager is
 * injected through bindSlingJobManager and cleared through unbindSlingJobManager.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.Environment;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.JobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process step to initiate a new Sling job for DITA Post Processing asynchronously
 */
@Component(metatype = true)
@Service
@Properties({ @Property(name = "service.description", value = "DXML post process initiator"),
              @Property(name = "service.vendor", value = "Adobe"),
              @Property(name = "process.label", value = "DXML Post Process Initiator") })
public class PostProcessJobInitiator implements WorkflowProcess {

    private static final Logger LOG = LoggerFactory.getLogger(PostProcessJobInitiator.class);

    @Reference
    JobManager slingJobManager;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        // Get the payload from workflow data
        if (item == null || item.getWorkflowData() == null) {
            LOG.warn("Unable to create Post Processing sling job because workflow metadata is unavailable.");
            return;
        }
        String payload = (String) item.getWorkflowData().getPayload();
        LOG.info("[POSTPROCESSING] Job being initialized for payload : {} and thread id : {}", payload, Thread.currentThread().getId());
        // A blank payload creates no job; this also ensures getProcessedPayload never receives an
        // empty string.
        if (!StringUtils.isNotBlank(payload)) {
            return;
        }
        // Create the job data
        final Map<String, Object> jobData = new HashMap<>();
        // Pending session changes are saved first so that the separately running job can read
        // them; a failed save is only logged, and the job is still created.
        saveWfSessionChangesTillNow(wfSession);
        jobData.put("payload", getProcessedPayload(payload));
        // The event type is worked out from the raw payload, not from the processed path.
        jobData.put("topic", deduceEventType(payload, wfSession.adaptTo(ResourceResolver.class)));
        slingJobManager.createJob("com/adobe/dxml/postprocess").properties(jobData).add();
    }

    void saveWfSessionChangesTillNow(WorkflowSession wfSession) {
        try {
            Session session = wfSession.adaptTo(Session.class);
            session.save();
        } catch (RepositoryException e) {
            LOG.error("Error while trying to save session in AEM asset processing workflow", e);
        }
    }

    private String getProcessedPayload(String payload) {
        String newPayload = payload;
        // For example, "/a/b.dita/" becomes
        // "/a/b.dita/jcr:content/renditions/original/jcr:content" and
        // "/a/b.dita/jcr:content/renditions/original" gains "/jcr:content", while a path already
        // ending in that full suffix is returned unchanged.
        if (payload.charAt(payload.length() - 1) == '/') {
            newPayload = payload.substring(0, payload.length() - 1);
        }
        if (newPayload.endsWith("/jcr:content/renditions/original")) {
            return newPayload + "/jcr:content";
        }
        if (newPayload.endsWith("/jcr:content/renditions/original/jcr:content")) {
            return newPayload;
        }
        return newPayload + "/jcr:content/renditions/original/jcr:content";
    }

    private String deduceEventType(String payload, ResourceResolver resolver) {
        if (resolver.getResource(payload) == null) {
            // When the rendition file is deleted it is considered as a removal of asset.
            return "org/apache/sling/api/resource/Resource/REMOVED";
        }
        // Strips the rendition part to get the asset path; a payload that is already the asset
        // path stays the same.
        final String xmlpath = payload.replace("/jcr:content/renditions/original", "");
        // The event can be CHANGED only when the PP_TIMESTAMP flag is on and the asset's
        // jcr:content already has fmPostProcessedAt; otherwise it is ADDED.
        if ((ReferenceManagement.PP_TIMESTAMP) && resolver.getResource(xmlpath).getChild("jcr:content").getValueMap().containsKey("fmPostProcessedAt")) {
            // event is a change if Environment.isUUID(), otherwise only if the asset was post-processed after it
            // was created
            return Environment.isUUID() ? "org/apache/sling/api/resource/Resource/CHANGED" :
                    checkIfAssetPostProcessedAfterCreated(xmlpath, resolver) ? "org/apache/sling/api/resource/Resource/CHANGED" : "org/apache/sling/api/resource/Resource/ADDED";
        }
        return "org/apache/sling/api/resource/Resource/ADDED";
    }

    private Boolean checkIfAssetPostProcessedAfterCreated(String xmlpath, ResourceResolver resolver) {
        String xmlCreatedOn = resolver.getResource(xmlpath).getValueMap().get("jcr:created", String.class);
        String postProcessTimestamp = resolver.getResource(xmlpath).getChild("jcr:content").getValueMap().get("fmPostProcessedAt", String.class);
        // Only the part of fmPostProcessedAt before the first "|" is compared with jcr:created, as
        // plain strings, so the result follows time order only when both values use the same fixed
        // format.
        String postProcessedOn = postProcessTimestamp.split("\\|")[0];
        return postProcessedOn.compareTo(xmlCreatedOn) > 0;
    }

    protected void bindSlingJobManager(final JobManager slingJobManager) {
        this.slingJobManager = slingJobManager;
    }

    protected void unbindSlingJobManager(final JobManager manager) {
        // Clears the field only if the unbound manager is the one held, so unbinding an older
        // instance keeps the current one.
        if (slingJobManager == manager) {
            slingJobManager = null;
        }
    }
}
