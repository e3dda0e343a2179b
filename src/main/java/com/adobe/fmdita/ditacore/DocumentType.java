package com.adobe.fmdita.ditacore;

/**
 * Kind of a DITA document, told by the @class of its root element.
 */
public enum DocumentType {
    /**
     * Declaration order fixes ordinal() and compareTo(), so add new kinds after these.
     */
    MAP,
    TOPIC
}
