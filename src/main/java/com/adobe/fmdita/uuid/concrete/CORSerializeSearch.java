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

        // A failed search serialization is logged and the rest of the chain still runs; failures
        // of later steps reach the caller.
        try {
            // Serialise search on the given topic
            serializer.serialize(session.getNode(xmlpath));
        } catch (Exception e) {
            log.warn("Error: Unable to serialize dita file {} due to", xmlpath, e);
        }
        super.execute(pojo);

    }

}
