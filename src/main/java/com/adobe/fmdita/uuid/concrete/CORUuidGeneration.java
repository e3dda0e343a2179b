/*
 * Makes sure the asset has a UUID and stores its resource path as fmUuid on jcr:content, removing
 * the related entries from pojo.mds first.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.ReferenceFactory;

import javax.jcr.Node;

public class CORUuidGeneration extends CORDefaultPostProcess {

    @Override
    public void execute(CORPostProcessPOJO pojo)
            throws Exception {
        Node jcrContentNode = pojo.session.getNode(pojo.path).getNode("jcr:content");
        // A uuid already set on the pojo is kept. Otherwise the retriever's result is used, and a
        // new UUID is generated only when both are null.
        if (pojo.uuid == null) {
            pojo.uuid = pojo.uuidRetriever.retrieveUuid(pojo.path, pojo.session);
        }
        if (pojo.uuid == null) {
            pojo.uuid = pojo.uuidGenerator
                    .generateNew(pojo.path, pojo.session);
        }
        pojo.mds.removeValue(pojo.path, true);
        // When the path itself resolves to a UuidReference, the UUID's own entry is removed as
        // well.
        if (ReferenceFactory.getInstance().getReference(null, pojo.path) instanceof UuidReference) {
            pojo.mds.removeValue(pojo.uuid.getResourcePath(), false);
        }
        jcrContentNode.setProperty("fmUuid", pojo.uuid.getResourcePath());
        super.execute(pojo);
    }

}
