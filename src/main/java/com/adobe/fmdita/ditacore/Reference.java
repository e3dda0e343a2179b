package com.adobe.fmdita.ditacore;

/**
 * One link attribute of a DITA element (href, conref, keyref, conkeyref or data) and its value.
 */
public class Reference {

    /**
     * The DITA attribute a reference comes from.
     */
    public enum ReferenceType {
        /**
         * These names are also the JSON property names ReferenceAdapter writes.
         */
        HREF("href"),
        CONREF("conref"),
        KEYREF("keyref"),
        CONKEYREF("conkeyref"),
        DATA("data");

        private final String attribute;

        ReferenceType(String attribute) {
            this.attribute = attribute;
        }

        /**
         * Name of the DITA attribute that holds references of this type.
         */
        public String getAttribute() {
            return attribute;
        }
    }

    private final String value;
    private final ReferenceType type;
    /**
     * This flag only has meaning for key-based references. ReferenceList drops key-based
     * references where it is false.
     */
    private final boolean resolved;

    public Reference(String value, ReferenceType type) {
        this(value, type, false);
    }

    /**
     * @param resolved true when a key-based reference has been replaced by the path its key points to
     */
    public Reference(String value, ReferenceType type, boolean resolved) {
        this.value = value;
        this.type = type;
        this.resolved = resolved;
    }

    public String getValue() {
        return value;
    }

    public ReferenceType getType() {
        return type;
    }

    /**
     * keyref and conkeyref name a key, not a path.
     */
    public boolean isKeyBased() {
        // A resolved keyref still counts as key-based. Use isResolved to tell whether its value is
        // a path.
        return type == ReferenceType.KEYREF || type == ReferenceType.CONKEYREF;
    }

    /**
     * True for a key-based reference whose value is the path its key resolved to.
     */
    public boolean isResolved() {
        return resolved;
    }
}
