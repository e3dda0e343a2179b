package com.adobe.fmdita.uuid;

import java.util.List;

/**
 * Stores, per referenced resource, the links it makes (forward) and the links made to it
 * (backward).
 */
public interface ReferenceDataStore {

    /**
     * Stores both lists for the resource named by ref.
     */
    void setReferences(Reference ref, DitaLinks links) throws Exception;

    DitaLinks getReferences(Reference ref) throws Exception;

    /**
     * These two give the separate lists of getReferences(ref).
     */
    List<DitaLink> getForwardReferences(Reference ref) throws Exception;

    List<DitaLink> getBackwardReferences(Reference ref) throws Exception;
}
