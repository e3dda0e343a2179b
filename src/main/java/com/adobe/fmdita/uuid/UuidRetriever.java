package com.adobe.fmdita.uuid;

import javax.jcr.Session;

/**
 * Finds the existing uuid of a path.
 */
public interface UuidRetriever {

    /**
     * @return the uuid reference of the path, or null when the path has no uuid yet
     */
    Reference retrieveUuid(String path, Session session) throws Exception;
}
