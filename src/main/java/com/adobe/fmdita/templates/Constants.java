package com.adobe.fmdita.templates;

/**
 * The Class Constants.
 *
 */
public final class Constants {

    /**
     * location of the template in system.
     */
    public static final String TEMPLATE_PATH = "templatePath";

    /**
     * path of topic which will be created with the help of template.
     */
    public static final String DITA_TOPIC_PATH = "ditaTopicPath";

    /**
     * title of the template.
     */
    public static final String TEMPLATE_TITLE = "templateTitle";

    /**
     * description of the template.
     */
    public static final String TEMPLATE_DESCRIPTION = "templateDescription";

    /**
     * path of the image of the template.
     */
    public static final String TEMPLATE_THUMBNAIL_PATH = "thumbnail";

    /**
     * store the TOPIC_TEMPLATES.
     */
    public static final String TOPIC_TEMPLATES = "topic.templates";

    /**
     * store the TOPICS.
     */
    public static final String TOPICS = "topics";

    /**
     * store the MAPS.
     */
    public static final String MAPS = "maps";

}
