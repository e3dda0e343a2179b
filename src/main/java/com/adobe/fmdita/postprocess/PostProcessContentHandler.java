/*
 * Collects, in one SAX pass over a DITA topic or map, the data that post processing needs and
 * writes it into the shared PostProcessPOJO. startElement handles each element that has a class
 * attribute. It decodes the element's href, data, conref, keyref and conkeyref, files a JSON
 * summary of them into the pojo's lists, gathers conditional attribute values and ids, and pushes
 * a StackElement. characters and endElement build each element's text from the bottom up, so title
 * and id texts are known as elements close. endDocument turns the gathered condition values into
 * JSON and fills in defaults. setcAttrList must be called before parsing; setConrefResolver is
 * optional, and without it conref elements contribute no text.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.AttributeParser;
import com.adobe.fmdita.common.ConrefResolver;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.Reference.ReferenceType;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;

/**
 * Implementation of SAX ContentHandler to be used for post processing of DITA documents
 */
public class PostProcessContentHandler implements ContentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostProcessContentHandler.class);

    /**
     * Parse state for one open element: the text gathered so far, its id, and whether it is a
     * title directly under a topic or map (isTitle). It also records whether it is itself a topic
     * or map (isDita) and whether it carries a conref, in which case its own and its children's
     * text is replaced by the resolved target text.
     */
    static class StackElement {
        StringBuilder textContent = new StringBuilder();
        String id = null;
        boolean isTitle = false;
        boolean isDita = false;
        boolean hasConref = false;
    }

    /**
     * Set by the first element that has a class attribute; only that element sets the pojo's
     * class, document type and root title.
     */
    boolean isRoot = false;
    private final PostProcessPOJO pojo;
    private String rootTitle = null;
    private Locator2 locator;
    private ConrefResolver conrefResolver = null;
    /**
     * Names of the conditional attributes to collect; must be set through setcAttrList before any
     * classed element is parsed, since startElement iterates over it.
     */
    private List<String> cAttrList = null;
    /**
     * For each conditional attribute, the distinct space-separated values seen anywhere in the
     * document; turned into JSON in endDocument.
     */
    private final Map<String, Set<String>> cAttrMap = new HashMap<>();
    private static final Logger log = LoggerFactory.getLogger(PostProcessContentHandler.class);

    /**
     * One entry per open element, including elements without a class attribute, so that pushes in
     * startElement and pops in endElement stay paired.
     */
    private final ArrayDeque<StackElement> stack = new ArrayDeque<>();

    /**
     * @param pojo Container for Post process payload
     */
    public PostProcessContentHandler(PostProcessPOJO pojo) {
        super();
        this.pojo = pojo;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // The cast requires the parser to supply a Locator2, whose getEncoding is read in
        // startDocument.
        this.locator = (Locator2) locator;
    }

    @Override
    public void startDocument() {
        // Can be null when no encoding is declared; UTF-8 is then used, as in endDocument. The href
        // and conref decoding in startElement uses this value.
        String encoding = locator.getEncoding();
        pojo.encoding = StringUtils.isEmpty(encoding) ? "UTF-8" : encoding;
    }

    @Override
    public void endDocument() {
        // Only attributes with at least one value are written; a JSONException for one attribute
        // is logged and the remaining attributes are still processed.
        for (Map.Entry<String, Set<String>> attr : cAttrMap.entrySet()) {
            try {
                Set<String> values = attr.getValue();
                if (values != null && !values.isEmpty()) {
                    pojo.cattr.put(attr.getKey(), new AttributeParser().parseAndGetAttributeList(values));
                }
            } catch (JSONException e) {
                LOGGER.warn("Error: Unable to generate json for conditional attributes", e);
            }
        }
        // The title captured in endElement takes priority, and the root element's title attribute
        // is the fallback; with neither, an empty string is used, so the title is never null after
        // parsing.
        if (StringUtils.isEmpty(pojo.title)) {
            pojo.title = StringUtils.isEmpty(rootTitle) ? "" : rootTitle;
        }
        if (StringUtils.isEmpty(pojo._class)) {
            pojo._class = "";
        }
        if (StringUtils.isEmpty(pojo.encoding)) {
            pojo.encoding = "UTF-8";
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        /* NO-OP */
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        /* NO-OP */
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        final StackElement stackElement = new StackElement();
        String elClass = atts.getValue("class");
        if (elClass != null) {
            if (!isRoot) {
                isRoot = true;
                pojo._class = elClass;
                // A root that is neither dita, a map nor a topic leaves documentType unchanged.
                if ("dita".equals(localName)) {
                    // a dita root element is always treated as a map
                    pojo.documentType = DocumentType.MAP;
                } else if (elClass.contains("map/map")) {
                    pojo.documentType = DocumentType.MAP;
                } else if (elClass.contains("topic/topic")) {
                    pojo.documentType = DocumentType.TOPIC;
                }
                rootTitle = atts.getValue("title");
            }

            String href = atts.getValue("href");
            String conref = atts.getValue("conref");
            String keyref = atts.getValue("keyref");
            String conkeyref = atts.getValue("conkeyref");
            String data = atts.getValue("data");

            if (conref != null && conref.indexOf("#") == -1) {
                conref += "#"; // a conref without a fragment gets an empty one, e.g. "some.dita#"
            }

            // Each reference is trimmed, checked for URI syntax and percent-decoded with the
            // document encoding. Any failure logs the reference and sets it to null, so it is left
            // out of the JSON and the reference lists. For example "a%20b.dita" becomes "a
            // b.dita", while "a b.dita" fails the URI check.
            if (href != null) {
                try {
                    href = href.trim();
                    checkIfValidURI(href);
                    href = URLDecoder.decode(href, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", href, e);
                    href = null;
                }
            }

            if (data != null) {
                try {
                    data = data.trim();
                    checkIfValidURI(data);
                    data = URLDecoder.decode(data, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", data, e);
                    data = null;
                }
            }

            if (conref != null) {
                try {
                    conref = conref.trim();
                    // Only the target part returned by processConref is checked for syntax, not
                    // the whole conref, and an empty target skips the check.
                    String target = (String) ReferenceManagement.processConref(conref).get("target");
                    if (!StringUtils.isEmpty(target)) {
                        checkIfValidURI(target);
                    }
                    conref = URLDecoder.decode(conref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", conref, e);
                    conref = null;
                }
            }

            // Keys are decoded but not checked as URIs.
            if (keyref != null) {
                try {
                    keyref = keyref.trim();
                    keyref = URLDecoder.decode(keyref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", keyref, e);
                    keyref = null;
                }
            }

            if (conkeyref != null) {
                try {
                    conkeyref = conkeyref.trim();
                    conkeyref = URLDecoder.decode(conkeyref, pojo.encoding);
                } catch (Exception e) {
                    log.warn("Error: Unable to decode {} due to ", conkeyref, e);
                    conkeyref = null;
                }
            }

            // org.json drops a key whose value is null, so the object holds only the references
            // that survived decoding, plus the class.
            JSONObject obj = new JSONObject();
            try {
                obj.put("href", href);
                obj.put("data", data);
                obj.put("keyref", keyref);
                obj.put("conref", conref);
                obj.put("conkeyref", conkeyref);
                obj.put("_class", elClass);
            } catch (JSONException e) {
                /* NO-OP */
            }
            // Values are merged across all elements, e.g. audience="admin user" on one element and
            // audience="user" on another leave {admin, user} for audience.
            for (String attribute : cAttrList) {
                String value = atts.getValue(attribute);
                if (value != null) {
                    Set<String> valList = new HashSet<>();
                    valList.addAll(Arrays.asList(MiscUtils.split(value, "\\s+"))); // XML attributes are delimited by
                                                                                   // spaces
                    if (!valList.isEmpty()) {
                        if (!cAttrMap.containsKey(attribute)) {
                            cAttrMap.put(attribute, new HashSet<>());
                        }
                        Set<String> cAttrSet = cAttrMap.get(attribute);
                        cAttrSet.addAll(valList);
                    }
                }
            }
            String id = atts.getValue("id");
            // Topicrefs are collected only once the root has made the document a map; the same obj
            // may also land in several of the lists below.
            if (pojo.documentType == DocumentType.MAP && elClass.contains("map/topicref")) {
                pojo.topicRefs.put(obj);
            }
            if (elClass.contains("topic/image")) {
                pojo.images.put(obj);
            }
            if (elClass.contains("topic/object")) {
                pojo.objects.put(obj);
            }
            if (elClass.contains("topic/xref") || elClass.contains("topic/link")) {
                pojo.xrefs.put(obj);
            }

            if (elClass.contains("topic/topic") || elClass.contains("map/map")) {
                stackElement.isDita = true;
            }

            // A conref or conkeyref inside the title makes the title dynamic
            if (!stack.isEmpty() && stack.peek().isTitle && (conref != null || conkeyref != null)) {
                pojo.isDynamicTitle = true;
            }
            // Start capturing title if parent is topic or map, and element is title
            if (!stack.isEmpty()) {
                // Only a title whose direct parent is a topic or map is marked, so a title nested
                // deeper, e.g. inside a section, is not captured.
                if (stack.peek().isDita && elClass.contains("topic/title")) {
                    stackElement.isTitle = true;
                }
            }

            stackElement.hasConref = conref != null;

            // The text of a conref element is taken from the resolved target
            if (stackElement.hasConref) {
                // The qualified name is used, or the local name when the parser reports no qName;
                // a null result, which means there is no resolver, leaves the text empty.
                String resolvedConref = resolveConref(StringUtils.isEmpty(qName) ? localName : qName, conref);
                if (resolvedConref != null) {
                    stackElement.textContent.append(resolvedConref);
                }
            }

            // Ids are recorded for every classed element, not only for topics.
            if (id != null) {
                pojo.ids.add(id);
                stackElement.id = id;
            }
            // outref becomes true if any of the five references remains after decoding. The
            // element's obj is then added to outrefs once, however many references it has, while
            // allrefs gets one Reference per kind.
            boolean outref = false;
            if (href != null) {
                pojo.allrefs.add(new Reference(href, ReferenceType.HREF));
                outref = true;
            }
            if (conref != null) {
                pojo.allrefs.add(new Reference(conref, ReferenceType.CONREF));
                outref = true;
            }

            if (data != null) {
                pojo.allrefs.add(new Reference(data, ReferenceType.DATA));
                outref = true;
            }

            if (keyref != null) {
                pojo.allrefs.add(new Reference(keyref, ReferenceType.KEYREF));
                outref = true;
            }

            if (conkeyref != null) {
                pojo.allrefs.add(new Reference(conkeyref, ReferenceType.CONKEYREF));
                outref = true;
            }

            if (conref != null || conkeyref != null) {
                pojo.crefs.put(obj);
            }
            if (outref) {
                pojo.outrefs.put(obj);
            }
        }
        // Pushed even for elements without a class attribute, so their text still flows up to the
        // parent.
        stack.push(stackElement);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (stack.isEmpty()) {
            log.warn("Error: Inconsistent state detected : element being parsed but not pushed in stack");
            return;
        }

        final StackElement textContentElement = stack.pop();
        // The first qualifying title to close sets the title; later ones, e.g. in nested topics,
        // do not replace it.
        if (textContentElement.isTitle && pojo.title == null) {
            pojo.title = textContentElement.textContent.toString();
        }
        // Save text content of elements with ids to set the title at the end of parsing
        if (textContentElement.id != null) {
            // The stored text includes the text of all descendants, or the resolved conref text,
            // e.g. a topic with id t1 stores its whole text under t1.
            pojo.idInfoMap.put(textContentElement.id, new TopicIdInfo(StringUtils.isEmpty(qName) ? localName : qName,
                    textContentElement.textContent.toString()));
        }

        // add text content to the stack top (the parent element)
        if (!stack.isEmpty() && !stack.peek().hasConref) {
            stack.peek().textContent.append(textContentElement.textContent.toString());
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text reported while no element is open is ignored.
        if (stack.isEmpty()) {
            log.warn("Error: Inconsistent state detected : element being parsed but not pushed in stack");
            return;
        }
        final StackElement stackTop = stack.peek();
        // Only append to stack top if conref not present
        if (!stackTop.hasConref) {
            // SAX may split one run of text over several calls; appending keeps the pieces
            // together.
            stackTop.textContent.append(new String(ch, start, length));
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        /* NO-OP */
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        /* NO-OP */
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        /* NO-OP */
    }

    private String resolveConref(String name, String value) {
        try {
            // No resolver or no value returns null, so no text is added; a missing node or any
            // exception returns an empty string instead.
            if (conrefResolver == null || value == null) {
                return null;
            }
            // The conref is resolved relative to the document path held in the pojo, and the full
            // text content of the node, descendants included, is returned.
            final Node resolvedConref = conrefResolver.resolveConref(name, value, pojo.docPath);
            if (resolvedConref == null) {
                return "";
            }
            return resolvedConref.getTextContent();
        } catch (Exception e) {
            return "";
        }
    }

    public PostProcessContentHandler setConrefResolver(ConrefResolver conrefResolver) {
        this.conrefResolver = conrefResolver;
        return this;
    }

    /**
     * Returns this so that it can be chained with setConrefResolver.
     */
    public PostProcessContentHandler setcAttrList(List<String> cAttrList) {
        this.cAttrList = cAttrList;
        return this;
    }

    /**
     * checks if the parameter uri has a valid URI syntax
     *
     * @param _uri value to check
     * @throws Exception if the value is not a valid URI
     */
    private void checkIfValidURI(String _uri) throws Exception {
        // The URI object is discarded; only the URISyntaxException it throws for bad syntax
        // matters.
        new URI(_uri);
    }

}
