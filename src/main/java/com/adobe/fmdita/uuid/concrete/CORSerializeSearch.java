package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import javax.jcr.Session;

/**
 * Search serialization is optional: with no serializer the chain simply continues.
 */
public class CORSerializeSearch extends CORDefaultPostProcess{
    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Session session = pojo.session;
        String xmlpath = pojo.path;
        DITASearchSerializer serializer = pojo.serializer;
        if (serializer == null) {
            log.warn("Skipping serialize search for {}", xmlpath);
            super.execute(pojo);
            return;
        }

        // On failure the exception is logged and the rest of the chain is not run.
        try {
            // Serialise search on the given topic
            serializer.serialize(session.getNode(xmlpath));
            super.execute(pojo);
        } catch (Exception e) {
            log.warn("Error: Unable to serialize dita file {} due to", xmlpath, e);
        }

    }

}
