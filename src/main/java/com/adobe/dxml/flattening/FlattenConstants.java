package com.adobe.dxml.flattening;

/**
 * Constants used for DXML Flattening.
 */
public class FlattenConstants {

    /**
     * Property name for the flattening annotation on pages.
     */
    public static final String DXML_FLATTEN_PROPERTY_NAME = "cq:dxml-flatten";
    /**
     * Value for the page annotation - requests flattening.
     */
    public static final String DXML_FLATTEN_FLAG = "flatten";
    /**
     * Value for the page annotation - prevents flattening for this page.
     */
    public static final String DXML_PREVENT_FLAG = "prevent";
    /**
     * Value for the page annotation - flattening prevented by a descendant.
     */
    public static final String DXML_PREVENT_BY_DESCENDANT = "prevent-by-descendant";
    /**
     * Value for the page annotation - flattening requested through inheritance.
     */
    public static final String DXML_FLATTEN_INHERITED_FLAG  = "flatten-inherited";

    /**
     * The selector string to trigger the Flattening Filter.
     */
    public static final String DXML_FLATTEN_SELECTOR = "dxml-flatten";
    /**
     * The extension to be used.
     */
    public static final String DXML_FILTER_EXTENSION = "html";
    /**
     * Property name on the component to store the flattened result HTML.
     */

    public static final String DXML_FLATTENED_PROPERTY_NAME = "flattened";

    /**
     * Resource type of the flattened component to be referenced by the flattened content.
     */
    public static final String DXML_FLATTENED_RESOURCE_TYPE = "fmdita/components/flattened";

    /**
     * Attribute name to retrieve the flattening context from a request.
     */
    public static final String FLATTENING_CONTEXT_ATTRIBUTE_NAME = "flattening-context";

    /**
     * Name of the property used for enabling flattening.
     */
    public static final String FLATTENING_ENABLED_PROPERTY_NAME = "flattening.enabled";

    /**
     * Name of the OSGi flattening configuration.
     */
    public static final String DXML_CONFIGURATION_NAME = "DXML Flattening Configuration (A)";

    /**
     * Name of the OSGi Filter Component.
     */
    public static final String DXML_FILTER_NAME = "DXML Flattening Filter";

    /**
     * Length of the byte array that determines if a string property is used or a stream (byte array) property.
     */
    public static final long BYTE_ARRAY_LENGTH_PROPERTY_THRESHOLD = 512;

    /**
     * Default size of the response buffer.
     */
    public static final int CONTENT_BUFFER_SIZE = 1024;
    /**
     * Constant for buffer growth. The buffer grows this factor for every resize.
     */
    public static final float CONTENT_BUFFER_GROWTH = 1.5f;

}
