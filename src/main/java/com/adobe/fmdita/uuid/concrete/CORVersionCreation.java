/*
 * Creates a version of the asset at pojo.path when isVersionToBeCreatedForNewFile allows it, then
 * continues with the inherited execute.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public class CORVersionCreation extends CORDefaultPostProcess {
    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Session session = pojo.session;
        ResourceResolver resolver = pojo.resolver;
        String xmlpath = pojo.path;
        
        // Returning here also skips super.execute, so the pojo goes no further from this step.
        if (!ImportServletUtils.getInstance().isVersionToBeCreatedForNewFile(xmlpath, session)) {
            return;
        }

        try {
            NodeUtils.handlePostProcessCreateVersion(session, resolver, xmlpath);
        } catch (Exception e) {
            log.warn("Error: Unable to create version for {} due to ", xmlpath, e);
		} finally {
            // This call sits in finally, so a failed version creation, which is only logged, still
            // lets the pojo continue.
            super.execute(pojo);
        }

    }
}
