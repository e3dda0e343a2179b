package com.adobe.fmdita.baselines.enums;

/**
 * Kind of a baseline, stored in its dxml-baseline-type property: a static baseline keeps the
 * versions chosen when it was made; a dynamic one is resolved again when used.
 */
public enum BaselineType {

    DXML_BASELINE_STATIC("DXML_BASELINE_STATIC"),
    DXML_BASELINE_DYNAMIC("DXML_BASELINE_DYNAMIC");

    private String value;

    BaselineType(String value) {
        this.value = value;
    }

    /**
     * The type whose value is the given text, ignoring case. A null or unknown value throws
     * IllegalArgumentException.
     */
    public static BaselineType getEnum(String value) {
        // Compares against each constant's value, not its name. A null value matches nothing and
        // so throws below.
        for (BaselineType v : values())
            if (v.getValue().equalsIgnoreCase(value)) return v;
        throw new IllegalArgumentException();
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.getValue();
    }
}
