package com.adobe.fmdita.dita.serialization;

/**
 * One rule of the serialization config: the XPath that selects elements or attributes of a
 * document, the field name they are stored under (null: the element or attribute name), whether
 * the text of matched elements is kept, and the attributes collected from them (null: none).
 */
public class SerializationRule {
    private final String xPath;
    private final String fieldName;
    /**
     * False unless the rule's text attribute reads true.
     */
    private final boolean textFlag;
    /**
     * Null when the rule names no attributeset. An undeclared name gives a set with no attribute
     * names.
     */
    private final AttributeSet attributeSet;

    public SerializationRule(String xPath, String fieldName, boolean textFlag, AttributeSet attributeSet) {
        this.xPath = xPath;
        this.fieldName = fieldName;
        this.textFlag = textFlag;
        this.attributeSet = attributeSet;
    }

    public String getxPath() {
        return xPath;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean getTextFlag() {
        return textFlag;
    }

    public AttributeSet getAttributeSet() {
        return attributeSet;
    }
}
