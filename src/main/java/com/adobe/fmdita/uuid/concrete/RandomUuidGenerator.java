/*
 * Produces a new reference by delegating to UuidReference.getInstance with the given path; the
 * session is not consulted.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.UuidGenerator;

import javax.jcr.Session;

/**
 * The Class RandomUuidGenerator.
 *
 */
public class RandomUuidGenerator implements UuidGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    public Reference generateNew(String path, Session session) {
        return UuidReference.getInstance(path);
    }

}
