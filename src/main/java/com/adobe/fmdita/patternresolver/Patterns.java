package com.adobe.fmdita.patternresolver;

/**
 * Placeholder tokens; each has the form that ResolverRegistry.resolve searches for, so a
 * registered key must be spelled exactly like these.
 */
public class Patterns {
    //Map filename e.g. testmap1.ditamap
    public static final String MAP_FILENAME         = "${map_filename}";
    //Map parent path
    public static final String MAP_PARENT_PATH      = "${map_parentpath}";
    //Map title
    public static final String MAP_TITLE            = "${map_title}";
    //Language code e.g. en_US
    public static final String LANGUAGE_CODE        = "${language_code}";
    //User configured output preset name
    public static final String PRESET_NAME  = "${preset_name}";
    //Path after the language specific folder
    public static final String PATH_AFTER_LANGFOLDER  = "${path_after_langfolder}";
}
