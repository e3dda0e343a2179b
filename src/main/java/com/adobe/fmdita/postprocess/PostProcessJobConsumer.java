package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.day.cq.workflow.WorkflowService;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sling Job Consumer to perform the asynchronous Post Processing of DITA assets
 */
@Component(service = JobConsumer.class, property = { JobConsumer.PROPERTY_TOPICS + "=" + "com/adobe/dxml/postprocess" })
public class PostProcessJobConsumer implements JobConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(PostProcessJobConsumer.class);

    @Reference
    ResourceResolverFactory resolverFactory;

    @Reference
    protected SlingRepository repository;

    @Reference
    PathFilteredPostProcess pathFilteredPostProcess;

    @Reference
    WorkflowService wfservice;

    @Reference
    MimeTypeService mimeTypeService;

    private Boolean isEnabled;
    private Boolean moveOldOnDuplicateUuid;
    private Boolean createInitialVersion;
    private Boolean overWriteCheckedOutFileOnUpload;
    private String defaultOveriteOption;
    Map<String, Object> config = null;

    // Re-read on every job, so configuration changes apply to the next job without a restart. When
    // the config map is null the fields keep their previous values; on a first run isEnabled stays
    // null and process fails when it unboxes it.
    private void initConfig() {
        ConfigManagerUtil cfgMgr = OSGIServiceUtil.getService(PostProcessJobConsumer.class, ConfigManagerUtil.class);
        config = cfgMgr.getValues();
        if (config != null) {
            // Cast assumes the stored value is a Boolean; a string value would throw
            // ClassCastException.
            isEnabled = (Boolean) config.getOrDefault("postprocess.enablelaunchers", true);
            moveOldOnDuplicateUuid = PropertiesUtil.toBoolean(cfgMgr.getConfig("uuid.duplicate.move.old"), false);
            createInitialVersion = PropertiesUtil.toBoolean(cfgMgr.getConfig("create.ver.new.content"), false);
            overWriteCheckedOutFileOnUpload = PropertiesUtil.toBoolean(cfgMgr.getConfig("overwrite.checkout.onupload"), true);
            defaultOveriteOption = "OVERWRITENOVERSION";

            LOG.debug("DITA Post Processing is {}", isEnabled ? "Enabled" : "Disabled");
            LOG.debug("DITA Create Initial version is {}", createInitialVersion ? "Enabled" : "Disabled");
        }
    }

    @Override
    public JobResult process(Job job) {
        String payload = job.getProperty("payload", String.class);
        String topic = job.getProperty("topic", String.class);
        LOG.info("[POSTPROCESSING] Got post process event for payload : {}, thread id : {}", payload, Thread.currentThread().getId());
        initConfig();
        // When post processing is disabled the job is still reported as OK, so it is not retried.
        if (!isEnabled) {
            return JobResult.OK;
        }
        if (payload == null || StringUtils.isEmpty(payload)) {
            LOG.warn("Error: Post Processing payload unavailable for job {}", job.getId());
            return JobResult.CANCEL;
        }
        // The ignore check works on the asset path, so the rendition suffix added by the initiator
        // is stripped first.
        if (isPathIgnored(payload.replace("/jcr:content/renditions/original/jcr:content", ""))) {
            return JobResult.OK;
        }
        final PostProcess postProcess = new PostProcess(new Command().setPayload(payload).setOperation(topic).setResourceResolverFactory(resolverFactory)
                .setWorkflowService(wfservice).setMoveOldOnDuplicateUuid(moveOldOnDuplicateUuid).setCreateInitialVersion(createInitialVersion)
                .setOverWriteCheckedOutFileOnUpload(overWriteCheckedOutFileOnUpload).setDefaultOverwriteFileOption(defaultOveriteOption)
                .setMimeTypeService(mimeTypeService));
        postProcess.run();
        return JobResult.OK;
    }

    boolean isPathIgnored(String path) {
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            // Ignored paths match by prefix, e.g. "/content/dam/x" also ignores
            // "/content/dam/x2/a.dita".
            boolean isPathIgnoredInCache = pathFilteredPostProcess.getIgnoredPaths(loggedInState.getSession()).stream().anyMatch(path::startsWith);
            if (isPathIgnoredInCache) {
                return true;
            }
            final Session session = loggedInState.getSession();
            Node assetJcrContentNode = session.getNode(path + "/" + "jcr:content");
            // A one-time skip flag is consumed here
            if (assetJcrContentNode.hasProperty("guidesSkipNextPostProcessing") && assetJcrContentNode.getProperty("guidesSkipNextPostProcessing").getBoolean()) {
                assetJcrContentNode.getProperty("guidesSkipNextPostProcessing").remove();
                session.save();
                return true;
            }
        } catch (RepositoryException e) {
            LOG.error("Error while checking ignored path", e);
        }
        return false;
    }
}
