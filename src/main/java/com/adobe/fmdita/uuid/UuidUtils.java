package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.UuidReference;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Helpers for uuid-based naming and lookup. An asset's uuid (e.g. "GUID-&lt;random&gt;") is kept in
 * the fmUuid property of its jcr:content; its post-processing record, fmPostProcessedAt, is
 * "lastModified|identifier|jcr:created|create stage|modify stage" (written by CORSave).
 */
public final class UuidUtils {

    private static final Logger log = LoggerFactory.getLogger(UuidUtils.class);

    private static final String UUID_PROPERTY = "fmUuid";
    private static final String POST_PROCESSED_AT = "fmPostProcessedAt";

    private UuidUtils() {
    }

    /**
     * Appends "#hash" to the path; a null hash leaves the path as is.
     */
    public static String appendHash(String path, String hash) {
        // For example ("/a/t.dita", "t1") gives "/a/t.dita#t1". An empty hash still appends "#".
        return hash == null ? path : path + "#" + hash;
    }

    /**
     * Appends the extension of path to uuid, e.g. ("GUID-x", "/a/t.dita") gives "GUID-x.dita"; a path
     * without extension leaves uuid as is.
     */
    public static String appendExt(String uuid, String path) {
        String ext = FilenameUtils.getExtension(path);
        // getExtension gives "" when the name has no dot, e.g. ("GUID-x", "/a/folder") gives
        // "GUID-x".
        return StringUtils.isEmpty(ext) ? uuid : uuid + "." + ext;
    }

    /**
     * Makes a language code (the name of a language root, e.g. "en_US" or "zh-Hans") usable as the
     * suffix of a uuid: every character other than a letter, digit or "_" becomes "_".
     */
    public static String sanitizeLanguageCodeForUUIDProperty(String lang) {
        // For example "zh-Hans" becomes "zh_Hans" and "en_US" is unchanged, so the suffix fits the
        // "(-[A-Za-z0-9_]+)?" group of the default uuid pattern. A null lang throws
        // NullPointerException.
        return lang.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The uuid of the asset node (its jcr:content/fmUuid), or null when it has none.
     */
    public static String getUUIDFromNode(Node node) {
        try {
            // A relative property path whose jcr:content is missing gives false, not an error.
            if (node.hasProperty("jcr:content/" + UUID_PROPERTY)) {
                return node.getProperty("jcr:content/" + UUID_PROPERTY).getString();
            }
        } catch (RepositoryException e) {
            // Read errors are logged and count as no uuid.
            log.warn("Unable to read uuid of node", e);
        }
        return null;
    }

    /**
     * Tells whether the asset's post-processing record belongs to this very node: written for its
     * identifier and its creation date, so that a copy or a node recreated at the same path is not
     * taken as processed.
     */
    public static boolean checkIfPostProcessAfterCreateInSync(Node node) {
        try {
            if (!node.hasProperty("jcr:content/" + POST_PROCESSED_AT)) {
                return false;
            }
            // The "|" is escaped because split takes a regex. split drops trailing empty strings,
            // so a record whose last fields are empty has fewer than 5 parts and counts as not in
            // sync.
            String[] splits = node.getProperty("jcr:content/" + POST_PROCESSED_AT).getString().split("\\|");
            if (splits.length != 5) {
                return false;
            }
            // A node without jcr:created gives null, which never equals a split part, so such a
            // node is never in sync.
            String created = node.hasProperty("jcr:created") ? node.getProperty("jcr:created").getString() : null;
            return splits[1].equals(node.getIdentifier()) && splits[2].equals(created);
        } catch (RepositoryException e) {
            log.warn("Unable to check post processing of node", e);
            return false;
        }
    }

    /**
     * The asset nodes whose jcr:content/fmUuid is the given uuid.
     */
    public static List<Node> lookupByUUID(String uuid, QueryManager qm) throws RepositoryException {
        // The uuid is bound as a variable, not concatenated, so quotes in it cannot change the
        // query.
        Query query = qm.createQuery(
                "SELECT * FROM [dam:Asset] AS a WHERE a.[jcr:content/" + UUID_PROPERTY + "] = $uuid", Query.JCR_SQL2);
        query.bindValue("uuid", ValueFactoryImpl.getInstance().createValue(uuid));
        List<Node> nodes = new ArrayList<>();
        // Several assets can carry the same uuid, e.g. copies, so all of them are returned.
        NodeIterator iter = query.execute().getNodes();
        while (iter.hasNext()) {
            nodes.add(iter.nextNode());
        }
        return nodes;
    }

    /**
     * The uuid of the path (without extension), or null when it has none. A path named by its uuid
     * gives that uuid.
     */
    public static String getUUID(String path, Session session) {
        // A path named by its uuid converts to that uuid. getResourcePath gives the uuid without
        // extension.
        Reference ref = ReferenceFactory.getInstance().getReference(null, path)
                .accept(UuidConverter.getinstance(session));
        return ref == null ? null : ref.getResourcePath();
    }

    /**
     * As {@link #getUUID}, but a path that has no uuid yet gets a new one, which is stored.
     */
    public static String getUUIDAndStore(String path, Session session) {
        // Same as getUUID, but the storing converter records a new uuid for a path that has none.
        Reference ref = ReferenceFactory.getInstance().getReference(null, path)
                .accept(UuidConverter.getinstanceAndStore(session));
        return ref == null ? null : ref.getResourcePath();
    }

    /**
     * The uuid of the path followed by the path's extension, e.g. "GUID-x.dita", or null when the
     * path has no uuid.
     */
    public static String getUUIDWithExtension(String path, Session session) {
        String uuid = getUUID(path, session);
        // For example a path "/a/t.dita" with uuid "GUID-x" gives "GUID-x.dita".
        return uuid == null ? null : appendExt(uuid, path);
    }

    /**
     * The path of the asset with the given uuid (with or without extension), or null when none is
     * found.
     */
    public static String getPathFromUUID(String uuid, Session session) {
        // toString of the converted reference is the path text.
        Reference ref = new UuidReference(uuid).accept(PathConverter.getinstance(session));
        return ref == null ? null : ref.toString();
    }

    /**
     * Copies the metadata properties of the asset src (jcr:content/metadata) that the asset dest does
     * not have yet; protected properties are left out.
     */
    public static void copyAssetProperties(String src, String dest, Session session) throws RepositoryException {
        String metadata = "jcr:content/metadata";
        Node srcNode = session.getNode(src);
        // Without source metadata nothing happens, and no metadata node is created on dest.
        if (!srcNode.hasNode(metadata)) {
            return;
        }
        // dest must have jcr:content, since getNode throws otherwise.
        Node destContent = session.getNode(dest).getNode("jcr:content");
        Node destMetadata = JcrUtils.getOrAddNode(destContent, "metadata", "nt:unstructured");
        PropertyIterator props = srcNode.getNode(metadata).getProperties();
        while (props.hasNext()) {
            Property prop = props.nextProperty();
            // Protected properties such as jcr:primaryType cannot be set, and values dest already
            // has win, so copying never overwrites.
            if (prop.getDefinition().isProtected() || destMetadata.hasProperty(prop.getName())) {
                continue;
            }
            // Multi-valued and single-valued properties need matching setProperty calls; a
            // mismatch throws ValueFormatException.
            if (prop.isMultiple()) {
                destMetadata.setProperty(prop.getName(), prop.getValues());
            } else {
                destMetadata.setProperty(prop.getName(), prop.getValue());
            }
        }
    }

    /**
     * Evaluates an XPath expression on the document, giving a result of the requested type (e.g.
     * XPathConstants.NODESET).
     */
    public static Object query(XPath xPath, String expression, QName returnType, Document doc)
            throws XPathExpressionException {
        // reset clears resolvers and the namespace context left by earlier use of a shared XPath,
        // e.g. CORPostProcessPOJO.xPathQuery. The expression is compiled on every call.
        xPath.reset();
        return xPath.compile(expression).evaluate(doc, returnType);
    }
}
