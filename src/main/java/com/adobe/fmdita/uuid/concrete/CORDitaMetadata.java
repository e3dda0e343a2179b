package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;

import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Sets the DITA metadata of the asset from its parsed document and links: for a topic its links,
 * ids and title (CORTopicMetadata); for a map its topicrefs, dependents and title.
 */
public class CORDitaMetadata extends CORDefaultPostProcess {

    /**
     * Title child of a map root, leaving out a bookmap booktitle; string() gives an empty string
     * when nothing matches.
     */
    private static final String MAP_TITLE = "string(/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title') and not(contains(@class, 'bookmap/booktitle'))])";
    private static final String BOOKMAP_TITLE = "string(/*[contains(@class, 'bookmap/bookmap')]/*[contains(@class, 'bookmap/booktitle')]/*[contains(@class, 'bookmap/mainbooktitle')])";

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        Element root = pojo.doc.getDocumentElement();
        // An absent class attribute reads as an empty string, so such a root matches neither kind
        // and the step only hands on.
        String rootClass = root.getAttribute("class");
        if (rootClass.contains("topic/topic")) {
            // the topic step does the work and goes on with the rest of the chain
            CORTopicMetadata topicMetadata = new CORTopicMetadata();
            topicMetadata.setNextCOR(next);
            topicMetadata.execute(pojo);
            // Skipping super.execute keeps this step from handing the context on a second time.
            return;
        }
        if (rootClass.contains("map/map")) {
            updateMap(pojo, root);
        }
        super.execute(pojo);
    }

    private void updateMap(CORPostProcessPOJO pojo, Element root) throws Exception {
        Node jcrContentNode = pojo.session.getNode(pojo.path).getNode("jcr:content");

        // dependents are rebuilt from the topicrefs alone
        jcrContentNode.setProperty("fmDependents", (Value) null);
        jcrContentNode.setProperty("fmDependents", new String[0]);
        List<DitaLink> topicrefs = pojo.forwardRefs.stream()
                .filter(e -> e._class != null && e._class.contains("map/topicref"))
                .collect(Collectors.toList());
        CORTopicMetadata.updateLocalDependents(pojo.path, jcrContentNode, topicrefs, pojo.session,
                "fmditaTopicrefs", "keyref", "href");

        String title = pojo.xPathQuery.evaluate(MAP_TITLE, pojo.doc);
        if (StringUtils.isBlank(title)) {
            title = pojo.xPathQuery.evaluate(BOOKMAP_TITLE, pojo.doc);
        }
        // A root without a title attribute leaves the title an empty string, which is still
        // written.
        if (StringUtils.isBlank(title)) {
            title = root.getAttribute("title");
        }
        jcrContentNode.setProperty("fmditaTitle", title);
        // as for topics, dc:title follows the DITA title unless the asset is a template
        if (!jcrContentNode.hasProperty("fmdita-dita-template") || !jcrContentNode.getProperty("fmdita-dita-template").getBoolean()) {
            jcrContentNode.getNode("metadata").setProperty("dc:title", title);
        }
    }
}
