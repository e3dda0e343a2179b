package com.adobe.fmdita.patternresolver;

/**
 * A list of context keys
 */
public class ContextKeys {
    // Path to the source map
    public static final String    SOURCEPATH             = "sourcepath";
    // Title of the map
    public static final String    TITLE                  = "title";
    // Configuration name used when importing the map
    public static final String    PRESET_NAME  = "presetname";
}
