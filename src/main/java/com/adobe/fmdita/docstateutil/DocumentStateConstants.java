package com.adobe.fmdita.docstateutil;

/**
 * Provides document state constants across several services, 
 * servlets at a central place
 *
 */
public class DocumentStateConstants {
    /**
     * Name of the metadata property that holds a document's state.
     */
    public static final String DOC_STATE_PROPERTY = "docstate";
    public static final String DRAFT = "Draft";
    public static final String INREVIEW = "In-Review";
    public static final String REVIEWED = "Reviewed";
}
