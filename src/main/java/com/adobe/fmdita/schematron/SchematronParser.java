package com.adobe.fmdita.schematron;

import com.adobe.fmdita.common.NodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Validates an XML document against a Schematron schema stored in the repository, with XPath 1.0
 * (javax.xml.xpath): the schema's ns declarations bind prefixes; in each pattern, each rule's
 * context selects nodes, a node being handled by the first rule of the pattern that selects it;
 * for each such node every assert whose test is false and every report whose test is true is a
 * finding, logged with its message. Abstract patterns and rules are skipped.
 */
public class SchematronParser {

    private static final Logger LOG = LoggerFactory.getLogger(SchematronParser.class);

    private static final String ISO_NS = "http://purl.oclc.org/dsdl/schematron";
    private static final String OLD_NS = "http://www.ascc.net/xml/schematron";

    private SchematronParser() {
    }

    /**
     * @param session       session that reads the schema
     * @param schematronPath repository path of the schema file (nt:file or dam:Asset)
     * @param xml           the document to validate
     * @return true when the document gives no finding
     */
    public static boolean isValid(Session session, String schematronPath, InputStream xml)
            throws RepositoryException, IOException, SAXException, ParserConfigurationException,
            XPathExpressionException {
        Document schema;
        // The schema stream is closed here. The xml stream is left open for the caller to close.
        try (InputStream in = NodeUtils.getJcrData(session.getNode(schematronPath))) {
            schema = parse(in);
        }
        Document doc = parse(xml);

        Element root = schema.getDocumentElement();
        Map<String, String> namespaces = new HashMap<>();
        // Only ns elements directly under the schema root are read. A later ns with the same
        // prefix replaces an earlier one.
        for (Element ns : children(root, "ns")) {
            namespaces.put(ns.getAttribute("prefix"), ns.getAttribute("uri"));
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new MapNamespaceContext(namespaces));

        // Validation does not stop at the first finding, so every failed assert and fired report
        // is logged.
        boolean valid = true;
        for (Element pattern : children(root, "pattern")) {
            // Only the literal "true" marks a pattern abstract.
            if ("true".equals(pattern.getAttribute("abstract"))) {
                continue;
            }
            // The set is per pattern, so a node may be handled by one rule in each pattern. It is
            // keyed by identity so membership never depends on Node.equals.
            Set<Node> handled = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Element rule : children(pattern, "rule")) {
                if ("true".equals(rule.getAttribute("abstract"))) {
                    continue;
                }
                String context = rule.getAttribute("context");
                // Every context is evaluated against the whole document. Rules run in document
                // order, so the earliest rule that selects a node claims it.
                NodeList nodes = (NodeList) xpath.evaluate(toSelectExpression(context), doc, XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (!handled.add(node)) {
                        continue;
                    }
                    // Null takes all Schematron children. Anything other than assert and report,
                    // such as let, is skipped below.
                    for (Element check : children(rule, null)) {
                        boolean isAssert = "assert".equals(check.getLocalName());
                        if (!isAssert && !"report".equals(check.getLocalName())) {
                            continue;
                        }
                        boolean result = (Boolean) xpath.evaluate(check.getAttribute("test"), node, XPathConstants.BOOLEAN);
                        // This single comparison covers both cases: an assert fires when its test
                        // is false, and a report fires when its test is true.
                        if (result != isAssert) {
                            valid = false;
                            LOG.info("Schematron {} '{}' in context '{}' on {}: {}", isAssert ? "assert failed" : "report",
                                    check.getAttribute("test"), context, node.getNodeName(),
                                    check.getTextContent().trim().replaceAll("\\s+", " "));
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Turns a rule context (an XSLT pattern) into an XPath selecting the nodes it matches: each
     * alternative of a union not starting with '/' gets "//" in front, e.g. "a/b | @id" gives
     * "//a/b | //@id".
     */
    static String toSelectExpression(String context) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < context.length(); i++) {
            char c = context.charAt(i);
            // Inside quotes, brackets and bars are ignored, so "a[@x='|'] | b" splits into two
            // parts, not three.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '[' || c == '(') {
                depth++;
            } else if (c == ']' || c == ')') {
                depth--;
            } else if (c == '|' && depth == 0) {
                parts.add(context.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(context.substring(start));

        StringBuilder select = new StringBuilder();
        for (String part : parts) {
            String p = part.trim();
            if (select.length() > 0) {
                select.append(" | ");
            }
            // Alternatives that start with "/" (including "//") are kept unchanged.
            select.append(p.startsWith("/") ? p : "//" + p);
        }
        return select.toString();
    }

    private static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // External entities and external DTDs are disabled for both the schema and the validated
        // document.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(in);
    }

    /** Schematron child elements of parent with the given local name (any when null). */
    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Both the ISO and the older Schematron namespace are accepted. Elements in any other
            // namespace, such as XSLT, are ignored.
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && (ISO_NS.equals(child.getNamespaceURI()) || OLD_NS.equals(child.getNamespaceURI()))
                    && (localName == null || localName.equals(child.getLocalName()))) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /** The prefixes bound by the schema's ns elements. */
    private static class MapNamespaceContext implements NamespaceContext {
        private final Map<String, String> namespaces;

        MapNamespaceContext(Map<String, String> namespaces) {
            this.namespaces = namespaces;
        }

        @Override
        public String getNamespaceURI(String prefix) {
            // The xml prefix is checked first, so an ns element that binds "xml" has no effect.
            if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
                return XMLConstants.XML_NS_URI;
            }
            String uri = namespaces.get(prefix);
            // An unbound prefix resolves to no namespace instead of raising an error.
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            // When several prefixes share a URI, HashMap iteration order decides which one is
            // returned.
            for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                if (entry.getValue().equals(namespaceURI)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
        }
    }
}
