package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A parsed DITA topic or map, read from the repository, from disk or from a stream, with its
 * references (href, conref, keyref, conkeyref, data) read as DITA defines them.
 */
public class DitaDoc {

    protected static final Logger LOG = LoggerFactory.getLogger(DitaDoc.class);

    /** source of a document read from the repository */
    private static final int SOURCE_REPOSITORY = 100;
    /** source of a document read from disk */
    private static final int SOURCE_DISK = 200;
    /** source of a document read from a stream, with no location to resolve nested files */
    private static final int SOURCE_STREAM = 300;

    /**
     * Relative to the asset node: the binary of its original rendition.
     */
    private static final String CONTENT_PATH = "jcr:content/renditions/original/jcr:content";

    /** path of the document: repository path, disk path, or null for a stream */
    protected String docPath;
    /** where the document came from: 100 repository, 200 disk, 300 stream */
    protected int source;
    /** repository node of the document (for a version, the node of the asset), or null */
    protected Node fileNode;
    /** parser the document was read with */
    protected DomParser parser;
    protected Document document;
    /**
     * Set by parse in every constructor, so it is never null once construction succeeds.
     */
    protected DocumentType documentType;

    public DitaDoc(Node node) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        this(node, node, ProfileCache.getInstance());
    }

    public DitaDoc(Node node, ProfileCache cache) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        this(node, node, cache);
    }

    /**
     * Reads contentNode (for example the frozen node of a version) as the document at pathBase:
     * the parser comes from the profile of pathBase and relative paths resolve against it.
     */
    public DitaDoc(Node contentNode, Node pathBase) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        this(contentNode, pathBase, ProfileCache.getInstance());
    }

    public DitaDoc(Node contentNode, Node pathBase, ProfileCache cache) throws RepositoryException, ParserConfigurationException, SAXException, IOException, DitaException {
        this.source = SOURCE_REPOSITORY;
        // For a version, fileNode and docPath are those of pathBase, so relative links resolve
        // from that location.
        this.fileNode = pathBase;
        this.docPath = pathBase.getPath();
        this.parser = cache.getDomParserFromNode(pathBase);
        // Both the content node and its jcr:data must exist. Otherwise a DitaException naming the
        // node is thrown before any parsing.
        if (!contentNode.hasNode(CONTENT_PATH) || !contentNode.getNode(CONTENT_PATH).hasProperty("jcr:data")) {
            throw new DitaException("No content to parse at " + contentNode.getPath());
        }
        // The stream is closed once parsing ends, whether or not it succeeds.
        try (InputStream stream = contentNode.getNode(CONTENT_PATH).getProperty("jcr:data").getBinary().getStream()) {
            parse(parser.parse(stream));
        }
    }

    public DitaDoc(InputStream iStream, DomParser parser) throws ParserConfigurationException, SAXException, IOException {
        // No path or node is kept: uuid values stay as they are, and a non-DITA root is reported
        // as "null".
        this.source = SOURCE_STREAM;
        this.parser = parser;
        parse(parser.parse(iStream));
    }

    public DitaDoc(String diskPath, DomParser parser) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
        this.source = SOURCE_DISK;
        this.docPath = diskPath;
        this.parser = parser;
        try (InputStream stream = new FileInputStream(diskPath)) {
            InputSource input = new InputSource(stream);
            // the system id lets relative DTD and entity references resolve next to the file
            input.setSystemId(new File(diskPath).toURI().toString());
            parse(parser.parse(input));
        }
    }

    public DitaDoc(JcrResource res, Session session) throws Exception {
        this.source = SOURCE_REPOSITORY;
        // A missing path throws PathNotFoundException from the session.
        this.fileNode = session.getNode(res.getPath());
        this.docPath = fileNode.getPath();
        this.parser = ProfileCache.getInstance().getDomParserFromNode(fileNode);
        try (InputStream stream = res.readResourceAsStream()) {
            parse(parser.parse(stream));
        }
    }

    /**
     * Keeps the document and tells its type from the root: a map/map class or a dita root is a
     * map, a topic/topic class a topic; anything else is not a DITA document.
     */
    private void parse(Document doc) {
        this.document = doc;
        Element root = doc.getDocumentElement();
        // The map check comes first. A root that is neither map, dita nor topic throws
        // IllegalArgumentException, not DitaException.
        if (Utils.hasClass(root, "map/map") || "dita".equals(root.getNodeName())) {
            documentType = DocumentType.MAP;
        } else if (Utils.hasClass(root, "topic/topic")) {
            documentType = DocumentType.TOPIC;
        } else {
            throw new IllegalArgumentException("Not a DITA document: " + docPath);
        }
    }

    public Document getDocument() {
        return document;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public String getDocPath() {
        return docPath;
    }

    public Node getFileNode() {
        return fileNode;
    }

    /**
     * The encoding the document was read in, UTF-8 when unknown.
     */
    public String getEncoding() {
        // getInputEncoding is null for a document not parsed from input.
        return document.getInputEncoding() == null ? "UTF-8" : document.getInputEncoding();
    }

    /**
     * Evaluates an XPath expression against the document.
     *
     * @param xpath expression
     * @param returnType one of the XPathConstants
     */
    public Object query(String xpath, QName returnType) throws XPathExpressionException {
        // A new factory and XPath on each call. No namespace context is set, so the expression
        // cannot use prefixes.
        return XPathFactory.newInstance().newXPath().compile(xpath).evaluate(document, returnType);
    }

    /**
     * Resolves relPath against the folder of basePath; a bookmark-only path ("#id") resolves
     * against basePath itself and an absolute path or URL is returned as it is. Repository paths
     * use forward slashes, disk paths the separators of the host.
     */
    public String getAdjustedAbsolutePath(String basePath, String relPath) {
        // A missing relPath gives basePath; a null basePath gives relPath unchanged.
        if (relPath == null || relPath.isEmpty() || basePath == null) {
            return basePath == null ? relPath : basePath;
        }
        if (relPath.startsWith("#")) {
            return basePath + relPath;
        }
        if (relPath.startsWith("/") || relPath.contains("://")) {
            return relPath;
        }
        // Example: base /content/dam/a/b.dita and ../c.dita give /content/dam/c.dita. concat
        // returns null when .. climbs above the root, and that null is returned.
        String result = FilenameUtils.concat(FilenameUtils.getFullPathNoEndSeparator(basePath), relPath);
        if (result != null && source != SOURCE_DISK) {
            // FilenameUtils uses the host separator, so non-disk paths are turned back to forward
            // slashes.
            result = FilenameUtils.separatorsToUnix(result);
        }
        return result;
    }

    /**
     * All references of the document.
     *
     * @param includeData whether @data attributes (object, data and their specializations) count
     */
    public List<Reference> getReferences(boolean includeData) {
        return getReferences(element -> true, includeData);
    }

    /**
     * The references of the elements that match the filter, in document order; an element gives
     * one reference for each of its non-empty href, conref, keyref, conkeyref and, when asked,
     * data attributes. Values are the attribute values, a path stored as a uuid given as the path
     * (see {@link #getPath}).
     *
     * @param filter elements whose references are wanted
     * @param includeData whether @data attributes count
     */
    public List<Reference> getReferences(Predicate<Element> filter, boolean includeData) {
        List<Reference> references = new ArrayList<>();
        // "*" lists every element in document order. References follow that order and, within one
        // element, the ReferenceType order.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (!filter.test(element)) {
                continue;
            }
            for (Reference.ReferenceType type : Reference.ReferenceType.values()) {
                if (type == Reference.ReferenceType.DATA && !includeData) {
                    continue;
                }
                String value = element.getAttribute(type.getAttribute());
                // getAttribute gives "" for an absent attribute, so absent and empty attributes
                // add nothing.
                if (!value.isEmpty()) {
                    references.add(new Reference(getPath(value), type));
                }
            }
        }
        return references;
    }

    /**
     * For a document read from the repository, a value that names its target by uuid, as imports
     * store references, is given as the path of that target relative to the document (fragment
     * kept); any other value, and a uuid that names nothing, as it is.
     */
    protected String getPath(String value) {
        // The factory is asked for every source; only the repository case is converted below.
        com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(docPath, value);
        if (source != SOURCE_REPOSITORY || !(ref instanceof UuidReference)) {
            return value;
        }
        try {
            // A failed lookup falls back to the stored value, as does a null result.
            ref = ref.accept(PathConverter.getinstance(fileNode.getSession()));
        } catch (RepositoryException e) {
            ref = null;
        }
        return ref == null ? value : ref.toString();
    }

    /**
     * The href and keyref references of the topicrefs inside the relationship tables of a map.
     */
    public List<Reference> getAllRelTableTopicRefs() {
        // DATA is off and only HREF and KEYREF are kept, so conrefs inside relationship tables are
        // left out.
        return getReferences(element -> Utils.hasClass(element, "map/topicref") && isInRelTable(element), false).stream()
                .filter(ref -> ref.getType() == Reference.ReferenceType.HREF || ref.getType() == Reference.ReferenceType.KEYREF)
                .collect(java.util.stream.Collectors.toList());
    }

    private static boolean isInRelTable(Element element) {
        // Stops at the document node, which is not an Element.
        for (org.w3c.dom.Node parent = element.getParentNode(); parent instanceof Element; parent = parent.getParentNode()) {
            if (Utils.hasClass((Element) parent, "map/reltable")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The outgoing links of the document in the form the post-processing stores them: one entry
     * per element with a link attribute, holding its decoded href, data, conref, keyref and
     * conkeyref and its @class. A conref without a fragment gets an empty one ("a.dita#").
     */
    public List<com.adobe.fmdita.postprocess.Reference> getOutRefs() {
        List<com.adobe.fmdita.postprocess.Reference> outRefs = new ArrayList<>();
        String encoding = getEncoding();
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // Only elements with @class are considered; others give no links.
            if (!element.hasAttribute("class")) {
                continue;
            }
            com.adobe.fmdita.postprocess.Reference ref = new com.adobe.fmdita.postprocess.Reference();
            ref.href = decode(element, "href", encoding);
            ref.data = decode(element, "data", encoding);
            ref.keyref = decode(element, "keyref", encoding);
            ref.conkeyref = decode(element, "conkeyref", encoding);
            String conref = element.hasAttribute("conref") ? element.getAttribute("conref").trim() : null;
            // The # is added before decoding so it is kept. A conref of "" becomes "#".
            if (conref != null && conref.indexOf('#') == -1) {
                conref += "#";
            }
            ref.conref = decode(conref, encoding);
            // Values that failed decoding are null too, so an element whose only link could not be
            // decoded is skipped.
            if (ref.href == null && ref.data == null && ref.keyref == null && ref.conkeyref == null && ref.conref == null) {
                continue;
            }
            ref._class = element.getAttribute("class");
            outRefs.add(ref);
        }
        return outRefs;
    }

    private static String decode(Element element, String attribute, String encoding) {
        return element.hasAttribute(attribute) ? decode(element.getAttribute(attribute).trim(), encoding) : null;
    }

    /**
     * Percent-decodes a link value; a value that cannot be decoded is dropped (null).
     */
    private static String decode(String value, String encoding) {
        if (value == null) {
            return null;
        }
        try {
            // URLDecoder also turns '+' into a space. A stray '%' throws IllegalArgumentException.
            return URLDecoder.decode(value, encoding);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            LOG.warn("Error: Unable to decode {}", value, e);
            return null;
        }
    }

    /**
     * The document written out in its own encoding; attributes that only came from DTD defaults
     * are left out.
     */
    public InputStream serialize() {
        DOMImplementationLS implementation = (DOMImplementationLS) document.getImplementation();
        LSSerializer serializer = implementation.createLSSerializer();
        LSOutput output = implementation.createLSOutput();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written in the input encoding, so the bytes match the encoding the XML declaration
        // names.
        output.setEncoding(getEncoding());
        output.setByteStream(bytes);
        serializer.write(document, output);
        // The whole document is held in memory as bytes.
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
