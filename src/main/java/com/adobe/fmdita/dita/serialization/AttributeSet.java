package com.adobe.fmdita.dita.serialization;

import java.util.List;

/**
 * A named list of attribute names that a serialization rule collects from each matched element.
 * The id "all-attrs" stands for every attribute of the element (Serializer.ALL_ATTRS).
 */
public class AttributeSet {
    private final String id;
    private final List<String> attrNames;

    public AttributeSet(String id, List<String> attrNames) {
        this.id = id;
        // The list is kept as given, not copied.
        this.attrNames = attrNames;
    }

    public String getId() {
        return id;
    }

    public List<String> getAttrNames() {
        return attrNames;
    }
}
