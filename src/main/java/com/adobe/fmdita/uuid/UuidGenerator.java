package com.adobe.fmdita.uuid;

import javax.jcr.Session;

/**
 * Makes a new uuid reference for a path that has none yet.
 */
public interface UuidGenerator {

    /**
     * For a path that has no uuid; existing ones come from UuidRetriever.
     */
    Reference generateNew(String path, Session session);
}
