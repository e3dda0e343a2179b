package com.adobe.fmdita.dita.serialization;

import com.adobe.fmdita.common.NodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the serialization config file (an nt:file or dam:Asset node) into a SerializationConfig.
 * The format:
 * <pre>
 * &lt;serializationconfig&gt;
 *   &lt;attributeset id="conditions"&gt;
 *     &lt;attribute name="audience"/&gt; ...
 *   &lt;/attributeset&gt;
 *   &lt;rules extensions="dita xml"&gt;
 *     &lt;rule xpath="..." fieldname="..." text="true" attributeset="conditions"/&gt; ...
 *   &lt;/rules&gt;
 * &lt;/serializationconfig&gt;
 * </pre>
 * A rule's attributeset names a declared set; a name that is not declared (such as "all-attrs")
 * gives a set of that id with no attribute names. Extensions are separated by spaces or commas and
 * compared in lower case; a later rules element for the same extension adds to its rules.
 */
public class SerializationConfigParser {

    public SerializationConfig parse(Node configNode) throws RepositoryException, IOException {
        Document doc;
        try (InputStream in = NodeUtils.getJcrData(configNode)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any DOCTYPE makes parsing fail, so the config cannot declare entities. The failure
            // surfaces as IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException("Unable to parse serialization config " + configNode.getPath(), ex);
        }

        Map<String, AttributeSet> attributeSets = new HashMap<>();
        // getElementsByTagName searches the whole document, so attributeset elements count at any
        // depth.
        NodeList setElements = doc.getElementsByTagName("attributeset");
        for (int i = 0; i < setElements.getLength(); i++) {
            Element setElement = (Element) setElements.item(i);
            List<String> names = new ArrayList<>();
            NodeList attrElements = setElement.getElementsByTagName("attribute");
            for (int j = 0; j < attrElements.getLength(); j++) {
                // A missing name attribute adds "", since getAttribute never returns null.
                names.add(((Element) attrElements.item(j)).getAttribute("name"));
            }
            String id = setElement.getAttribute("id");
            // A repeated id replaces the earlier set.
            attributeSets.put(id, new AttributeSet(id, names));
        }

        Map<String, List<SerializationRule>> rulesByExtension = new HashMap<>();
        NodeList rulesElements = doc.getElementsByTagName("rules");
        for (int i = 0; i < rulesElements.getLength(); i++) {
            Element rulesElement = (Element) rulesElements.item(i);
            // One list per rules element, added to each of its extensions, so those extensions
            // share the same rule objects.
            List<SerializationRule> rules = new ArrayList<>();
            NodeList ruleElements = rulesElement.getElementsByTagName("rule");
            for (int j = 0; j < ruleElements.getLength(); j++) {
                rules.add(parseRule((Element) ruleElements.item(j), attributeSets));
            }
            // Example: "dita, XML" gives the keys dita and xml. A missing extensions attribute
            // gives no keys, so its rules are dropped.
            for (String extension : StringUtils.split(rulesElement.getAttribute("extensions"), " ,")) {
                rulesByExtension.computeIfAbsent(extension.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).addAll(rules);
            }
        }
        return new SerializationConfig(rulesByExtension);
    }

    private SerializationRule parseRule(Element ruleElement, Map<String, AttributeSet> attributeSets) {
        // A blank or missing fieldname becomes null.
        String fieldName = StringUtils.trimToNull(ruleElement.getAttribute("fieldname"));
        // Only "true", in any case, sets the flag; a missing attribute gives false.
        boolean text = Boolean.parseBoolean(ruleElement.getAttribute("text"));
        AttributeSet attributeSet = null;
        String setId = StringUtils.trimToNull(ruleElement.getAttribute("attributeset"));
        if (setId != null) {
            attributeSet = attributeSets.get(setId);
            if (attributeSet == null) {
                attributeSet = new AttributeSet(setId, new ArrayList<>());
            }
        }
        // A missing xpath attribute is passed on as "".
        return new SerializationRule(ruleElement.getAttribute("xpath"), fieldName, text, attributeSet);
    }
}
