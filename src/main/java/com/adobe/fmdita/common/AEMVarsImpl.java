/*
 * OSGi component that, on activation, reads the product version from ProductInfoProvider, derives
 * the workflow root from it and publishes itself as a static instance. getInstance returns null
 * until activate has run. The same version check decides both the root and the model path suffix.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.service.AEMVars;
import com.adobe.granite.license.ProductInfoProvider;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class AEMVarsImpl implements AEMVars {

	@Reference
	private ProductInfoProvider piService;
    protected static final Logger logger = LoggerFactory.getLogger(AEMVarsImpl.class);
    protected static AEMVars INSTANCE;

    

    protected String aemVersion;
    protected String workflowRoot;

    @Activate
    public void activate() {
        aemVersion = piService.getProductInfo().getVersion().toString();
        // Versions starting with "6.4" keep workflows under /var, any other under /etc.
        workflowRoot = aemVersion.startsWith("6.4") ? "/var/workflow" : "/etc/workflow";
        INSTANCE = this;
    }

    @Override
    public String getAEMVersion() {
        return aemVersion;
    }

    @Override
    public String getWorkflowRoot() {
        return workflowRoot;
    }

    @Override
    public String getWorkflowModel(String wfModelKey) {
        // Key "/models/review" on a version that does not start with "6.4" gives
        // "/etc/workflow/models/review/jcr:content/model"; on 6.4 the suffix is empty.
        return workflowRoot + wfModelKey + (aemVersion.startsWith("6.4") ? "" : "/jcr:content/model");
    }


    public static AEMVars getInstance() {
        return INSTANCE;
    }

	protected void bindPiService(ProductInfoProvider piService) {
		this.piService = piService;
	}
	
    protected void unbindPiService(ProductInfoProvider provider) {
    	// Clears the reference only if the provider going away is the one that was bound.
    	if (piService == provider) {
    		piService = null;
        }
    }
}
