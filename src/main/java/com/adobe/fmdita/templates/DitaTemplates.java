/*
 * Holds the display data of one template node read from the repository: title, description,
 * thumbnail path and node path. The constructor stores the type first and then reads everything
 * from the node's jcr:content child in one pass. PDF templates take both title and description
 * from jcr:title, while other types read the template title and description properties. A
 * repository error during reading is logged and not thrown, so the object can exist with some
 * fields still null.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.NodeUrlUtil;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************
*
* Contains information about ditatopics
*
******************************************************************************/
public class DitaTemplates {

    private String title;
    private String description;
    private String thumbnailPath;
    private Resource resource;
    private String topicPath;

    protected static final Logger log = LoggerFactory.getLogger(DitaTemplates.class);

    private Type type;

    public enum Type {
        TOPIC,
        MAP,
        PDF
    };

    /**
     * The type must be set before initializeValues, because setTitle and setDescription branch on
     * it.
     */
    public DitaTemplates(Node topicNode, Type type) {
        try {
            this.type = type;
            initializeValues(topicNode);
        } catch (RepositoryException ex) {
            log.warn("Error: Cannot create Template from resource", ex);
        }
    }

    /**
     * At most one of isTopic, isMap and isPDF is true, and none is true when the type passed in
     * was null.
     */
    public boolean isTopic() {
        return this.type == Type.TOPIC;
    }

    public boolean isMap() {
        return this.type == Type.MAP;
    }

    public boolean isPDF() {
        return this.type == Type.PDF;
    }

    private void initializeValues(Node topicNode) throws RepositoryException {

        Node jcrNode = topicNode.getNode("jcr:content");

        // Steps run in order (title, description, thumbnail, path), so a missing property throws
        // PathNotFoundException and leaves every later field null.
        setTitle(jcrNode, this.type);
        setDescription(jcrNode, this.type);

        // The thumbnail is the original rendition of a thumbnail child asset placed under the
        // template node itself.
        thumbnailPath = NodeUrlUtil.appendPath(topicNode.getPath(), "thumbnail/jcr:content/renditions/original");
        topicPath = topicNode.getPath();

    }

    private void setDescription(Node jcrNode, Type type) throws RepositoryException {
        if (type == Type.PDF)
            description = jcrNode.getProperty("jcr:title").getValue().getString();
        else
            description = jcrNode.getProperty(Constants.TEMPLATE_DESCRIPTION).getValue().toString();
    }

    private void setTitle(Node jcrNode, Type type) throws RepositoryException {
        if (type == Type.PDF)
            title = jcrNode.getProperty("jcr:title").getValue().getString();
        else
            title = jcrNode.getProperty(Constants.TEMPLATE_TITLE).getValue().toString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public Resource getResource() {
        return resource;
    }

    public String getPath() {
        return topicPath;
    }

}
