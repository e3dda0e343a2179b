package com.adobe.fmdita.postprocess.titleupdater;

/**
 * The element name and text content of an element that has an id, as found while parsing a topic.
 */
public class TopicIdInfo {

    public final String elementName;
    public final String textContent;

    /**
     * Immutable once built; null values are stored as given.
     */
    public TopicIdInfo(String elementName, String textContent) {
        this.elementName = elementName;
        this.textContent = textContent;
    }
}
