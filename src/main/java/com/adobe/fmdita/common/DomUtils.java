/*
 * Static and instance helpers for W3C DOM work on DITA content. They parse XML from strings,
 * repository renditions or local files, serialize elements back to text or HTML, and run XPath
 * queries. They also read map details such as ids, conref targets, key definitions and topicref
 * ranges. Repository and disk loading pick a validating or non-validating parser from the profile
 * for a repository path, and log then return null on any failure. getConrefPath and getMapDocument
 * follow the part of a conref before "#", while getConrefMapId and getConrefId split the fragment.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.Key;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class DomUtils {

    protected static Logger log = LoggerFactory.getLogger(DomUtils.class);

    // Helper class
    static class CopyStream extends ByteArrayOutputStream {

        /**
         * Reads straight from the written buffer without copying, exposing only the count bytes
         * written so far.
         */
        InputStream getInputStream() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    /**
     * Parses through the secure factory with namespace awareness on; the string is encoded as
     * UTF-8 bytes before parsing.
     */
    public static Document loadXML(String xmlBuffer) throws Exception {
        DocumentBuilderFactory factory = XMLSecureParser.getSecureParser();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xmlBuffer.getBytes("UTF-8")));
    }

    public static String getXML(Node el) {
        return getXML(el, false);
    }

    /**
     * Serializes with DOM Load and Save from the owner document's implementation into a
     * StringWriter, so the result is text; pretty printing is set only when asked.
     */
    public static String getXML(Node el, boolean prettyPrint) {
        DOMImplementationLS domImplementation = (DOMImplementationLS) el.getOwnerDocument().getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        LSOutput lsOutput = domImplementation.createLSOutput();
        Writer stringWriter = new StringWriter();
        lsOutput.setEncoding("UTF-8");
        lsOutput.setCharacterStream(stringWriter);

        if (prettyPrint) {
            lsSerializer.getDomConfig().setParameter("format-pretty-print", true);
        }

        lsSerializer.write(el, lsOutput);

        return stringWriter.toString();
    }

    /**
     * Despite the name, the XML declaration is written when keepDeclaration is true; pass false to
     * drop it.
     */
    public static String getXMLWithoutDeclaration(Element el, boolean keepDeclaration) {
        DOMImplementationLS domImplementation = (DOMImplementationLS) el.getOwnerDocument().getImplementation();
        LSSerializer lsSerializer = domImplementation.createLSSerializer();
        lsSerializer.getDomConfig().setParameter("xml-declaration", keepDeclaration);
        LSOutput lsOutput = domImplementation.createLSOutput();
        Writer stringWriter = new StringWriter();
        lsOutput.setEncoding("UTF-8");
        lsOutput.setCharacterStream(stringWriter);
        lsSerializer.write(el, lsOutput);
        return stringWriter.toString();
    }

    /**
     * An identity transform with the html output method; on a transform error it logs and returns
     * an empty string.
     */
    public static String serializeToHTML(Element el) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            StringWriter writer = new StringWriter();
            Result result = new StreamResult(writer);
            transformer.transform(new DOMSource(el), result);
            return writer.toString();
        } catch (TransformerException ex) {
            log.warn("Error: Unable to serialize {}", el.getTagName(), ex);
        }
        return "";
    }


    /**
     * Attributes are created through elTo's own document, so this works across documents;
     * same-named attributes on elTo are replaced and others kept.
     */
    public static void copyAttributes(Element elFrom, Element elTo) {
        Document docTo = elTo.getOwnerDocument();
        NamedNodeMap attrs = elFrom.getAttributes();
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attrNode = attrs.item(i);
                if ( attrNode instanceof Attr ) {
                    Attr attr = (Attr)attrNode;
                    Attr attrNew = docTo.createAttribute(attr.getName());
                    attrNew.setValue(attr.getValue());
                    elTo.setAttributeNode(attrNew);
                }
            }
        }
    }

    public static NodeList getElementsByClassName(String className, Element domObject) throws XPathExpressionException {
        // The relative step "*" matches only direct child elements, and contains is a substring
        // test, so "topic/p" also matches a class holding "topic/ph".
        String xPathExpression = "*[contains(@class, '" + className + "')]";
        return resolveXPath(xPathExpression, domObject);
    }

    /**
     * The expression is compiled afresh on each call and evaluated as a node set.
     */
    public static NodeList resolveXPath(String xpath, Object domObject) throws XPathExpressionException
    {
    	XPath xPath = XPathFactory.newInstance().newXPath();
        return (NodeList) xPath.compile(xpath).evaluate(domObject, XPathConstants.NODESET);
    }

    private static Document getDomFromStream(InputStream input, DomParser parser) throws Exception {
        Document doc = parser.parse(input);
        // normalize merges adjacent text nodes and removes empty ones under the root.
        doc.getDocumentElement().normalize();
        return doc;
    }

    public static Document getDocumentFromRepoPath(String filepath, Session session, boolean loadGrmrnValidate) {
        try {
            // Reads the original rendition's jcr:data under filepath as a string.
            javax.jcr.Node node = session.getNode(PathUtils.appendUnixSlash(filepath) + "jcr:content" + "/" + "renditions" + "/" + "original" + "/" + "jcr:content");
            String content = node.getProperty("jcr:data").getString();
            ByteArrayInputStream input = new ByteArrayInputStream(content.getBytes("UTF-8"));
            DomParser parser;
            if(loadGrmrnValidate)
            {
               // The profile for filepath supplies the parser: validating when loadGrmrnValidate
               // is set, non-validating otherwise.
               parser = ProfileService.getProfileByPath(filepath,session).schema.getParser();
            } else {
               parser = ProfileService.getProfileByPath(filepath,session).schema.getNonValidatingParser();
            }
            return getDomFromStream(input,parser);
        }
        catch (Exception e) {
        	log.warn("Error: Failed to process XML in getDocumentFromRepoPath", e);
        }
        return null;
    }

    /**
     * Returns the root's id, or for a "dita" root with a blank id, the id of its first element
     * child; "" when neither has one.
     */
    public String getContainerId(Document doc){

        Element root = doc.getDocumentElement();
        String containerID = "";

        if(root.hasAttribute("id"))
        {
            containerID = root.getAttribute("id");
        }

        // For documents with a <dita> root, use the id of the first child element
        if(StringUtils.isBlank(containerID) && root.getNodeName().equals("dita"))
        {
            Node child = root.getFirstChild();

            // Skips text, comment and other non-element nodes before the first element child.
            while(child != null && child.getNodeType() !=  Node.ELEMENT_NODE)
            {
                child = child.getNextSibling();
            }

            if(child != null && ((Element) child).hasAttribute("id"))
            {
                containerID = ((Element) child).getAttribute("id");
            }
        }

        return containerID;

    }

    /**
     * Reads from the local file system; repoRef only selects the profile, and validation happens
     * only when the flag is set and repoRef is non-null.
     */
    public static Document getDocumentFromDiskPath(String xmlDocPath, String repoRef, Session session,boolean loadGrmrnValidate){
        try {
            ByteArrayInputStream input = new ByteArrayInputStream((Files.readAllBytes(Paths.get(xmlDocPath))));
            DomParser parser;
            if(loadGrmrnValidate && repoRef != null)
            {
                parser = ProfileService.getProfileByPath(repoRef,session).schema.getParser();
            }
            else
            {
                parser = ProfileService.getProfileByPath(repoRef,session).schema.getNonValidatingParser();
            }
            return getDomFromStream(input,parser);
        }
        catch (Exception e) {
            log.warn("Error: Failed to process XML in getDocumentFromRepoPath", e);
        }
        return null;
    }

    public static Stream<Node> nodeListToStream(final NodeList nodeList) {

        if (nodeList != null) {
            // Lazy over indexes 0 to length minus one; a null list gives an empty stream.
            return IntStream.range(0, nodeList.getLength()).mapToObj(nodeList::item);
        }
        return Stream.empty();
    }

    /**
     * Parses the stream, sets or overwrites the root id, then serializes the whole document into
     * an in-memory buffer and returns a stream over it.
     */
    public InputStream addIdToXML(InputStream is, String id) throws ParserConfigurationException, IOException, SAXException {
        log.debug("Setting the id attribute for document");

        Document dom = getDocument(is);
        dom.getDocumentElement().setAttribute("id", id);
        DOMImplementationLS domImplementationLS = (DOMImplementationLS) dom.getImplementation().getFeature("LS", "3.0");
        LSOutput lsOutput = domImplementationLS.createLSOutput();
        CopyStream copyStream = new CopyStream();
        lsOutput.setByteStream(copyStream);
        LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
        lsSerializer.write(dom, lsOutput);
        return copyStream.getInputStream();
    }

    private Document getDocument(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = XMLSecureParser.getSecureParser();
        dbFactory.setValidating(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(is);
    }

    public MapDocument getMapDocument(MapDocument mapDocument, String conref) {
        try {
            // Returns null after logging when the path cannot be built or no node exists there;
            // the lookup uses the map file's own session.
            String childMapPath = getConrefPath(mapDocument, conref);
            javax.jcr.Node childNode = mapDocument.getFileNode().getSession().getNode(childMapPath);
            return new MapDocument(childNode);
        } catch (Exception ex) {
            log.error("Cannot fetch Map Document from ConrefPath", ex);
        }
        return null;
    }

    public Boolean hasValidConrefMapId(MapDocument mapDocument, String conref) {
        // True when the conref names no map id or names this map's id. With map id "m1":
        // "x.ditamap#m1/t" gives true, "x.ditamap#m2/t" false, "x.ditamap" true.
        String mapId = getMapId(mapDocument);
        String conrefMapId = getConrefMapId(conref);

        if (!StringUtils.isEmpty(conrefMapId) && !mapId.equals(conrefMapId)) return false;

        return true;
    }

    public String getMapId(MapDocument mapDocument) {
        try {
            // string() yields "" when there is no map root or it has no id, and any query error
            // also gives "".
            return (String) mapDocument.query("string(/*[contains(@class, 'map/map')]/@id)", XPathConstants.STRING);
        } catch (Exception ex) {
            return "";
        }
    }

    public String getConrefMapId(String conref) {
        // Takes the text between "#" and the first "/" after it, e.g. "m.ditamap#mid/t1" gives "mid". With
        // no "#" startIndex is 0 and the result is empty. A "/" before "#" is ignored.
        int startIndex = conref.indexOf('#') + 1;
        int endIndex = conref.indexOf('/', startIndex);
        if (startIndex > 0 && startIndex <= endIndex) return conref.substring(startIndex, endIndex);

        return "";
    }

    public String getConrefPath(MapDocument mapDocument, String conref) {
        try {
            // Keeps the part before "#", URL-decodes it with the map's encoding
            // ("sub%20m.ditamap#m/t" becomes "sub m.ditamap") and resolves it against the map's
            // own path.
            String relativePath = conref.split("#")[0];
            String mapHref = URLDecoder.decode(relativePath, mapDocument.getEncoding());
            return mapDocument.getAdjustedAbsolutePath(mapDocument.getDocPath(), mapHref);
        } catch (Exception ex) {
            log.error("Cannot fetch Map Document from ConrefPath", ex);
        }

        return null;
    }

    public String getConrefId(String conref) {
        // Takes the text after the last "/", else after the last "#", else the whole string:
        // "a.dita#t1/p2" gives "p2", "a.dita#t1" gives "t1".
        if (conref.lastIndexOf('/') > -1) return conref.substring(conref.lastIndexOf('/') + 1);

        return conref.substring(conref.lastIndexOf('#') + 1);
    }

    public Map<String, Key> getDistinctKeys(Element element, Map keyMap, String documentPath) {
        String keys = element.getAttribute("keys");
        String href = element.getAttribute("href");
        // The keys attribute is split on spaces; empty tokens are skipped, and keys already in
        // keyMap or seen earlier in this attribute are kept only once.
        List<String> keysArray = Arrays.asList(MiscUtils.split(keys, " "));
        Map<String, Key> outputKeyMap = new HashMap<>();
        for (String key : keysArray) {
            if (StringUtils.isNotEmpty(key)) {
                if (!keyMap.containsKey(key) && !outputKeyMap.containsKey(key))  {
                    // Every new key records the same document path, href and serialized element.
                    outputKeyMap.put(key, new Key(documentPath, href, getXML(element)));
                }
            }
        }

        return outputKeyMap;
    }

    public Node getDitaNode(MapDocument mapDocument, String id) throws XPathExpressionException {
        // XPathConstants.NODE returns the first match in document order, or null when nothing
        // matches.
        return (Node) mapDocument.query(MessageFormat.format("//*[contains(@class, 'map/topicref') and @id={0}]", "'" + id + "'"), XPathConstants.NODE);
    }

    /**
     * Walks id-bearing topicrefs in document order and returns the run from startId through endId
     * inclusive. If endId never appears the run goes to the end; if startId never appears the list
     * is empty.
     */
    public List<Node> getDitaNodes(MapDocument mapDocument, String startId, String endId) throws XPathExpressionException {
        NodeList nodeList = (NodeList) mapDocument.query("//*[contains(@class, 'map/topicref') and @id]", XPathConstants.NODESET);
        List<Node> outputNodeList = new ArrayList<>();

        Boolean flag = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {
                Element element = (Element) node;
                String id = element.getAttribute("id");

                // Once set, the flag stays on, so a repeated startId does not restart the run.
                if (id.equals(startId)) flag = true;
                if (flag) {
                    outputNodeList.add(node);
                    if (id.equals(endId)) return outputNodeList;
                }
            }
        }

        return outputNodeList;
    }

}
