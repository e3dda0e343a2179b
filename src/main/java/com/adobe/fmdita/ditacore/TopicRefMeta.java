/*
 * Copies the text of a topicmeta element's direct child elements into public fields, picking the
 * field by a substring match on each child's @class through Utils.hasClass.
 */
package com.adobe.fmdita.ditacore;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Representing the topicref/topicmeta element
*/
public class TopicRefMeta {
    /**
     * A field stays null when no matching child exists; if the same kind of child appears twice,
     * the later one overwrites the earlier.
     */
    public String navTitle, linkText, shortDesc, author, publisher, copyright, keywords;

    public TopicRefMeta(Element node) {
        NodeList children = node.getChildNodes();
        int max = children.getLength();
        for (int i = 0; i < max ;i++) {
            // Only direct children are scanned, so text and comment nodes are skipped and deeper
            // descendants are never matched.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element)children.item(i);
                if (Utils.hasClass(child,"topic/navtitle")) {
                    // getTextContent joins all descendant text, so markup inside the navtitle is
                    // flattened to plain text.
                    navTitle = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/linktext") || Utils.hasClass(child,"map/linktext")) {
                    linkText = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/shortdesc") || Utils.hasClass(child,"map/shortdesc")) {
                    shortDesc = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/author")) {
                    author = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/publisher")) {
                    publisher = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/copyright")) {
                    copyright = child.getTextContent();
                }
                else if (Utils.hasClass(child,"topic/keywords")) {
                    keywords = child.getTextContent();
                }
            }
        }
    }
}
