/*
 * Starts repository workflows for assets through the injected StartWorkflow service: a
 * post-reprocessing model for a payload path, and the DAM update-asset model on an asset's
 * original rendition. Activation stores the component in a static field so code outside the
 * component framework can reach it through getInstance. Workflow failures are logged rather than
 * thrown, so callers carry on.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.StartWorkflow;
import com.day.cq.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service(ReProcessAssetHandler.class)
@Properties({@Property(name = Constants.SERVICE_DESCRIPTION, value = "Reprocessing assets which are edited by fmdita"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe") })
public class ReProcessAssetHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ReProcessAssetHandler.class);
	@org.apache.felix.scr.annotations.Reference
	StartWorkflow startWorkflow;

	// Null until activate runs; getInstance then returns the most recently activated component.
	private static ReProcessAssetHandler instance = null;

	@Activate
	protected void activate(ComponentContext ctx) throws Exception {
		instance = this;
	}

	public static ReProcessAssetHandler getInstance() {
		return instance;
	}

	public void startReprocessHandler(Session session, String payloadPath) {
		try {
			LOG.info("Queueing workflow for" + payloadPath);
			String modelPath = "/var/workflow/models/dxml-asset-post-reprocessing";
			LOG.info("Workflow to start: {}", modelPath);
			// An empty metadata map is passed, so the workflow starts with no extra metadata.
			Map<String, Object> metadata = new HashMap<String, Object>();
			startWorkflow.startWorkflow(session, payloadPath, modelPath, metadata);
		} catch (WorkflowException e) {
			LOG.warn("Could not start reprocess handler", e);
		}
	}

	/**
	 * Triggers the DAM update asset workflow on the original rendition of the
	 * asset. Does nothing on cloud.
	 *
	 */
	public void triggerDamUpdateWorkflow(Session session, String assetPath) {
		try {
			if (Environment.isCLOUD()) {
				return;
			}

			// For example /content/dam/a.dita becomes
			// /content/dam/a.dita/jcr:content/renditions/original.
			String payload = assetPath + "/jcr:content/renditions/original";

			startWorkflow.startWorkflow(session, payload, "/var/workflow/models/dam/update_asset");
		} catch (Exception e) {
			// Any exception, not only WorkflowException, is caught here and logged with the asset
			// path.
			LOG.error("Unable to trigger dam update asset for path {}", assetPath, e);
		}
	}

	protected void bindStartWorkflow(final StartWorkflow pStartWorkflow) {
		this.startWorkflow = pStartWorkflow;
	}

	protected void unbindStartWorkflow(final StartWorkflow pStartWorkflow) {
		// Cleared only when the unbound service is the one currently held, so a replacement that
		// was bound earlier is kept.
		if (this.startWorkflow == pStartWorkflow) {
			this.startWorkflow = null;
		}
	}

}
