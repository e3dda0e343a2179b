/*
 * Static helpers for working with JCR nodes through the Sling and DAM APIs. They read properties
 * with fallback defaults, write typed single- and multi-valued properties, create folders, files
 * and uniquely named child nodes, and build target folder hierarchies that mirror a source path or
 * the current date. They also query and adjust version histories and labels, and record a doc-id
 * processing status on content nodes. The class keeps no per-call state, and callers must track
 * which helpers save the session themselves and which leave changes pending for the caller to
 * save.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.NodeType;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.tika.mime.MediaType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/****
 *
 * This util comprises of methods to perform various operations on a jcr node & its properties.
 *
 *
 */
public class NodeUtils {

    /**
     * Begins with a slash so it can be appended directly to a node path.
     */
    public static final String JCR_CONTENT = "/jcr:content";
    public static final String FILE_METADATA_NODE = "/metadata";
    public static final String DAM_SIZE_PROP = "dam:size";
    public static final String CONTENT_DAM_NODE = "/content/dam";
    /**
     * Privileges that must all be granted on a path for hasCheckinCheckoutPermission to return
     * true.
     */
    public static final String[] permissionsRequired = new String[]{
            Privilege.JCR_ADD_CHILD_NODES,
            Privilege.JCR_VERSION_MANAGEMENT,
            Privilege.JCR_MODIFY_PROPERTIES
    };
    private static ConfigManagerUtil cfgMgr;
    protected static final Logger LOG = LoggerFactory.getLogger(NodeUtils.class);

    /**
     * Walks up the ancestor chain, checking each node's jcr:content child for the property and
     * returning the first match. For a node at /a/b/c it tries c/jcr:content, then b/jcr:content,
     * then a/jcr:content, and finally the root; it returns null when none has the property.
     */
    public static Property getInheritedJCRContentProperty(Node node, String propertyName) throws RepositoryException {
        Node jcrContentNode = null;
        Property prop = null;
        try {
            // Any failure to get jcr:content, including the child being absent, is treated as "no
            // content node here" so the search carries on upward.
            jcrContentNode = node.getNode("jcr:content");
        } catch (Exception e) {}
        if (jcrContentNode != null) {
            prop = NodeUtils.getNodeProperty(jcrContentNode, propertyName);
        }
        if (prop != null) {
            return prop;
        } else {
            final int currDepth = node.getDepth();
            // Depth 0 is the repository root, which has no parent, so the recursion must end here.
            if (currDepth == 0) {
                //We are at root node, so stop here
                return null;
            } else {
                //Search in the parent Node
                return getInheritedJCRContentProperty(node.getParent(), propertyName);
            }
        }
    }

    /**
     * This method is used to determine whether the resource is a collection
     * @param res
     * @return
     */
    public static boolean nodeIsCollection(Resource res) {
        // A resource counts as a collection if it matches either of these two resource types.
        return (res.isResourceType("dam/collection") || res.isResourceType("dam/smartcollection"));
    }

    /**
     * Checks existence through the session before resolving, so a missing path returns false
     * instead of dereferencing a non-existing resource. isNodeType also matches node types derived
     * from dam:Asset.
     */
    public static boolean isNodeDamAsset(String resPath, ResourceResolver resolver) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);
        if (session.nodeExists(resPath)) {
            Node node = resolver.resolve(resPath).adaptTo(Node.class);
            NodeType nodeType = node.getPrimaryNodeType();
            if (nodeType.isNodeType("dam:Asset")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same existence-then-type check as isNodeDamAsset, but tests for nt:file or any type derived
     * from it.
     */
    public static boolean isNodeNTFile(String resPath, ResourceResolver resolver) throws RepositoryException {
        Session session = resolver.adaptTo(Session.class);
        if (session.nodeExists(resPath)) {
            Node node = resolver.resolve(resPath).adaptTo(Node.class);
            NodeType nodeType = node.getPrimaryNodeType();
            if (nodeType.isNodeType(NodeType.NT_FILE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the version with the latest jcr:created date by scanning the whole history. When two
     * versions share the same date, the one met first is kept, because only a strictly later date
     * replaces v1.
     */
    public static Version getBaseVersion(VersionHistory vh) throws RepositoryException {
        final VersionIterator iter = vh.getAllVersions();
        Version v1 = iter.nextVersion();
        while (iter.hasNext()) {
            Calendar d1 = v1.getProperty("jcr:created").getDate();
            Version v2 = iter.nextVersion();
            Calendar d2 = v2.getProperty("jcr:created").getDate();
            if (d1.compareTo(d2) < 0) {
                v1 = v2;
            }
        }
        return v1;
    }

    /**
     * Copies a Value onto a node using the typed setter that matches its JCR type. Any type not
     * listed, such as NAME or PATH, is stored as the string from the value's toString(). Failures
     * are only logged, so the caller gets no signal.
     */
    public static void setProperty(Node node, String propertyName, Value value) {
        try {
            switch (value.getType()) {
                case PropertyType.BOOLEAN:
                    node.setProperty(propertyName, value.getBoolean());
                    break;
                case PropertyType.DOUBLE:
                    node.setProperty(propertyName, value.getDouble());
                    break;
                case PropertyType.LONG:
                    node.setProperty(propertyName, value.getLong());
                    break;
                case PropertyType.BINARY:
                    node.setProperty(propertyName, value.getBinary());
                    break;
                case PropertyType.DATE:
                    node.setProperty(propertyName, value.getDate());
                    break;
                case PropertyType.STRING:
                    node.setProperty(propertyName, value.getString());
                    break;
                default:
                    node.setProperty(propertyName, value.toString());
            }
        } catch (Exception ex) {
            LOG.error("Error setting property {} :: {}", propertyName, ex.getMessage());
        }
    }

    /**
     * Returns null when the property is absent or cannot be read, so callers can test for null
     * instead of catching exceptions.
     */
    public static Property getNodeProperty(Node node, String propertyName) {
        try {
            return node.getProperty(propertyName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks hasProperty first and then reads. It returns null on absence or on any error, just as
     * getNodeProperty does.
     */
    public static Property getPropertyIfExists(Node node, String propertyName) {

        try {
            if (!node.hasProperty(propertyName)) {
                return null;
            }
            return node.getProperty(propertyName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes a multi-valued property when there are two or more values and a single-valued
     * property when there is exactly one. The property type is taken from the first value. A null
     * or empty array leaves the node unchanged.
     */
    public static void setNodeProperty(Node jcrContent, String propName, Value[] propList) {
        try {
            if (null != propList && propList.length > 1) {
                jcrContent.setProperty(propName, propList, propList[0].getType());
            } else if (null != propList && propList.length == 1) {
                jcrContent.setProperty(propName, propList[0], propList[0].getType());
            }
        } catch (RepositoryException e) {
            LOG.error("Error caught: " + e.getMessage());
        }
    }

    /**
     * Accepts a single object or any Java array; elements that are not already JCR Values are
     * converted with JcrUtil.createValue. Returns false only on a RepositoryException.
     */
    public static boolean setNodeProperty(Node node, String propName, Object propVal) {
        try {
            // Removes any existing property first, so the new value can switch between single- and
            // multi-valued without a type clash. With a null propVal, the property is simply
            // removed and true is returned.
            node.setProperty(propName, (Value) null);
            if (propVal != null) {
                if (propVal.getClass().isArray()) {
                    int length = Array.getLength(propVal);
                    Value[] setValues = new Value[length];
                    for (int i = 0; i < length; i++) {
                        Object value = Array.get(propVal, i);
                        setValues[i] = (value instanceof Value) ? (Value) value : JcrUtil.createValue(value, node.getSession());
                    }
                    node.setProperty(propName, setValues);
                } else {
                    node.setProperty(propName, (propVal instanceof Value) ? (Value) propVal : JcrUtil.createValue(propVal, node.getSession()));
                }
            }
        } catch (RepositoryException e) {
            LOG.error("Error caught: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a property was actually removed. The change is not saved.
     */
    public static boolean removePropertyIfExists(Node node, String property) throws RepositoryException {
        if (node.hasProperty(property)) {
            node.getProperty(property).remove();
            return true;
        }
        return false;
    }

    /**
     * A missing property gives a null Property, whose getString() throws, and the catch turns that
     * into defaultValue. The same holds for any value that cannot be read as a string.
     */
    public static String getStringProperty(Node node, String propertyName, String defaultValue) {
        try {
            Property prop = NodeUtils.getNodeProperty(node, propertyName);
            return prop.getString();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads BINARY properties as UTF-8 text and STRING properties directly. Every other property
     * type, a null property and any read error all yield defaultValue.
     */
    public static String getOptimizedStringProperty(Property property, String defaultValue) {
        if (property == null) {
            return defaultValue;
        }

        try {
            if (property.getType() == PropertyType.BINARY) {
                // try-with-resources closes the binary stream even when decoding fails.
                try (InputStream stream = property.getBinary().getStream()) {
                    return IOUtils.toString(stream, StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    LOG.error(ex.getMessage());
                    LOG.debug(ex.getMessage(), ex);
                    return defaultValue;
                }
            } else if (property.getType() == PropertyType.STRING) {
                return property.getString();
            }
        } catch (RepositoryException ex) {
            LOG.error(ex.getMessage());
            LOG.debug(ex.getMessage(), ex);
            return defaultValue;
        }

        return defaultValue;
    }

    public static String getOptimizedStringProperty(Node node, String propertyName, String defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        return getOptimizedStringProperty(prop, defaultValue);
    }

    /**
     * Works only for multi-valued properties: on a single-valued property getValues() throws, as
     * does the null returned for a missing one, and both cases return defaultValue.
     */
    public static String[] getStringArrayProperty(Node node, String propertyName, String[] defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        try {
            Value[] values = prop.getValues();
            List<String> stringList = new ArrayList<String>();
            String[] strings = new String[0];
            for (Value v : values) {
                stringList.add(v.getString());
            }
            return stringList.toArray(strings);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A missing property or a value that JCR cannot convert to boolean yields defaultValue. The
     * getLong, getDouble and getDate variants below behave the same way for their types.
     */
    public static Boolean getBooleanProperty(Node node, String propertyName, Boolean defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        try {
            return prop.getBoolean();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Long getLongProperty(Node node, String propertyName, Long defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        try {
            return prop.getLong();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Double getDoubleProperty(Node node, String propertyName, Double defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        try {
            return prop.getDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Looks up the path in the B-tree stored under /var/dxml/reviews/paths. The entry holds a JSON
     * object whose "reviewWorkflows" array is returned as strings. Any failure returns whatever
     * was collected so far, which is an empty array when the lookup itself fails.
     */
    public static String[] getReviewWorkflows(String path, Session session) {
        List<String> workflows = new ArrayList<String>();
        try {
            BTree btree = new BTree(session.getNode("/var/dxml/reviews/paths"));
            // Keys must be escaped the same way they were written, which fixKey decides.
            String fixedPath = fixKey(path);
            JSONArray arr = new JSONObject(btree.getProperty(fixedPath).getString()).getJSONArray("reviewWorkflows");
            for (int i = 0; i < arr.length(); i++) {
                workflows.add(arr.getString(i));
            }
        } catch (Exception e) {
            //unable to read workflows
        }
        return workflows.toArray(new String[workflows.size()]);
    }

    /**
     * In UUID mode the key is used as is; otherwise characters that are illegal in JCR names are
     * escaped so the path can act as a property name in the B-tree.
     */
    public static String fixKey(String key) {
        if (Environment.isUUID()) {
            return key;
        } else {
            return Text.escapeIllegalJcrChars(key);
        }
    }

    /**
     * Same lookup as getReviewWorkflows, but the reference is first converted with
     * UuidUtils.getUUIDWithExtension before it is used as the key.
     */
    public static String[] getReviewIds(String pathReference, Session session) {
        List<String> reviewIds = new ArrayList<String>();
        try {
           pathReference = UuidUtils.getUUIDWithExtension(pathReference, session);
           BTree btree = new BTree(session.getNode("/var/dxml/reviews/paths"));
           String fixedPath = fixKey(pathReference);
           JSONArray arr = new JSONObject(btree.getProperty(fixedPath).getString()).getJSONArray("reviewWorkflows"); 
           for (int i = 0; i < arr.length(); i++) {
              reviewIds.add( arr.getString(i) );
           }
        } catch(Exception e){
        // unable to read workflows
        }
        return reviewIds.toArray(new String[reviewIds.size()]);
    }

    public static Calendar getDateProperty(Node node, String propertyName, Calendar defaultValue) {
        Property prop = NodeUtils.getNodeProperty(node, propertyName);
        try {
            return prop.getDate();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Appends the version name of each asset revision to the caller's list. If the list is still
     * empty afterwards, jcr:rootVersion is inserted as the only entry. A missing resource or asset
     * makes the call throw.
     */
    public static void getAssetVersionHistory(String path, ResourceResolver resolver, List<String> versions) throws Exception {
        Asset asset = resolver.getResource(path).adaptTo(Asset.class);
        final Collection<Revision> revisions = asset.getRevisions(null);
        Iterator<Revision> iter = revisions.iterator();
        while (iter.hasNext()) {
            Revision v = iter.next();
            versions.add(v.getVersion().getName());
        }
        // This tests the whole list the caller passed in, so entries already present before the
        // call prevent the root-version fallback.
        if (versions.isEmpty()) {
            versions.add(0, "jcr:rootVersion");
        }
    }

    /**
     * This method used to get versionhistory of the component
     *
     * @param path:       get path of component
     * @param session:
     * @throws RepositoryException
     */
    public static List<String> getVersionHistory(String path, Session session)
            throws RepositoryException {
        List<String> versionHistory = new ArrayList<String>();
        // Only nodes carrying jcr:versionHistory, that is versionable nodes, have a history to
        // read; others give an empty list.
        if (session.getNode(path).hasProperty("jcr:versionHistory")) {
            VersionHistory vHistory = session.getWorkspace().getVersionManager()
                    .getVersionHistory(path);
            VersionIterator vIterator = vHistory.getAllVersions();
            while (vIterator.hasNext()) {
                Version currentVersion = vIterator.nextVersion();
                String versionName = currentVersion.getName();
                // The root version is a placeholder without content, so it is left out of the
                // list.
                if("jcr:rootVersion".equals(versionName))
                {
                    continue;
                }
                versionHistory.add(versionName);
            }
        }
        return versionHistory;
    }

    /**
     * @param path
     * @param session
     * @param to_get_version_name
     * @param toSort
     * @return
     * @throws RepositoryException
     */
    public static List<String> getVersionLabels(String path, Session session, String to_get_version_name, boolean toSort) throws RepositoryException {
        // Returns only the labels attached to the version with the given name. Sorting is
        // lexicographic, so "10" sorts before "9".
        VersionHistory vHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        String[] vLabels = vHistory.getVersionLabels(vHistory.getVersion(to_get_version_name));
        if (toSort) {
            Arrays.sort(vLabels);
        }

        return Arrays.asList(vLabels);
    }

    /**
     * @param path               The node path
     * @param version            The intested version of the node
     * @param session
     * @throws RepositoryException
     */
    public static String getFrozenNodePathForVersion(String path, String version, Session session) throws RepositoryException{
        // The version argument is a version name, not a label; getVersion fails for an unknown
        // name.
        Version versionNode = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);
        return versionNode.getFrozenNode().getPath();
    }

    /** Returns the frozen node for the interested version
     * @param path The node path
     * @param version             The interested version of the node
     * @param session
     * @throws RepositoryException
     */
    public static Node getFrozenNodeForVersion(String path, String version, Session session) throws RepositoryException{
        Version versionNode = session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(version);
        return versionNode.getFrozenNode();
    }

    /**
     * @param path
     * @param session
     * @param toSort
     * @return
     * @throws RepositoryException
     */
    public static List<String> getAllVersionLabels(String path, Session session, boolean toSort) throws RepositoryException {
        // Unlike getVersionLabels, this returns every label in the history, whichever version each
        // one points to.
        VersionHistory vHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        String[] vLabels = vHistory.getVersionLabels();
        if (toSort) {
            Arrays.sort(vLabels);

        }
        return Arrays.asList(vLabels);
    }

    /**
     * Returns the label of the first revision the asset API yields, or jcr:rootVersion when there
     * are no revisions. That label may itself be null.
     */
    public static String getCurrentAssetVersion(String path, ResourceResolver resolver) throws Exception {
        Asset asset = resolver.getResource(path).adaptTo(Asset.class);
        final Collection<Revision> revisions = asset.getRevisions(null);
        Iterator<Revision> iter = revisions.iterator();
        String version = "jcr:rootVersion";
        if (iter.hasNext()) {
            Revision v = iter.next();
            version = v.getLabel();
        }
        return version;
    }

    /**
     * Get the current version of the topic
     */
    public static String GetCurrentVersionOfTopic(String pubTopic, ResourceResolver resourceResolver) throws WCMException {
        // Falls back to jcr:rootVersion when there is no resolver, no revision, or the first
        // revision has an empty label.
        String name = "jcr:rootVersion";
        if (resourceResolver != null) {
            PageManager pageManager = resourceResolver.adaptTo(PageManager.class);
            // Query parameters and the extension are stripped so the path addresses the page node
            // whose revisions are listed.
            String path = PathUtils.getURLWithoutQueryParams(pubTopic);
            path = PathUtils.getNodePathWithoutExtension(path);
            final Collection<com.day.cq.wcm.api.Revision> versions = pageManager.getRevisions(path, null);
            Iterator<com.day.cq.wcm.api.Revision> revIter = versions.iterator();
            if (revIter.hasNext()) {
                com.day.cq.wcm.api.Revision version = revIter.next();
                name = version.getLabel();
                if (name == null || name.isEmpty()) {
                    name = "jcr:rootVersion";
                }
            }
        }
        return name;
    }
    
    /**
     * Returns true only when the child was created. The change is not saved.
     */
    public static boolean addNodeIfAbsent(Node parent, String relPath, String type) throws RepositoryException {
        if (!parent.hasNode(relPath)) {
            parent.addNode(relPath, type);
            return true;
        }
        return false;
    }

    /**
     * This method checks for existence of a node with same name & adds a suffix
     * based on a counter value Eg. Item0, Item1, etc...
     */
    public static String getUniqueNodeName(Node parent, String seed) throws RepositoryException {
        // Numbering starts at 0 and only begins after the plain seed is taken: for the seed "Item"
        // the candidates are "Item", "Item0", "Item1", and so on.
        int i = 0;
        String nodeName = seed;
        while (parent.hasNode(nodeName)) {
            nodeName = seed + i;
            i++;
        }
        return nodeName;
    }

    /**
     * Expects path to already have a jcr:content child. It flags the copy as a new file, records
     * whether it is a template and drops any cq:drivelock lock marker. Nothing is saved.
     */
    public static void updateJcrPropertiesForNewAsset(Session session, String path, boolean isTemplate) throws RepositoryException {
        Node copiedJcrNode = session.getNode(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT));
        copiedJcrNode.setProperty("fmdita-newfile", true);
        copiedJcrNode.setProperty("fmdita-dita-template", isTemplate);
        if(copiedJcrNode.hasProperty("cq:drivelock")) {
            copiedJcrNode.getProperty("cq:drivelock").remove();
        }
    }

    /**
     * This method checks for existence of a node with same name & adds a suffix
     * based on a counter value Eg. Item0.jpg, Item1.jpg ..., if input is a file
     */
    public static String getUniqueNodeNameWithExtension(Node parent, String seed) throws RepositoryException {
        // Names without an extension use the plain numbering. Otherwise the counter goes between
        // the base name and the extension, so "a.jpg" becomes "a0.jpg", then "a1.jpg".
        if (StringUtils.isBlank(FilenameUtils.getExtension(seed))) {
            return getUniqueNodeName(parent, seed);
        }
        int i = 0;
        String nodeName = seed;
        while (parent.hasNode(nodeName)) {
            nodeName = FilenameUtils.getBaseName(seed) + i + "." + FilenameUtils.getExtension(seed);
            i++;
        }
        return nodeName;
    }

    /**
     * This method checks for existence of a node with same name & adds a suffix
     * based on a counter value Eg. Item0.jpg, Item1.jpg ..., if input is a file
     */
    public static String getUniqueFileName(String newPath, Session session) throws RepositoryException {
        // For "/x/y/a.jpg" with a.jpg taken, this returns "/x/y/a0.jpg". separatorsToUnix undoes
        // any platform backslashes that FilenameUtils.concat may insert. The parent node must
        // exist, or getNode throws.
        String parentPath = PathUtils.getNodeParentPath(newPath);
        Node parentNode = session.getNode(parentPath);
        return FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, NodeUtils.getUniqueNodeNameWithExtension(parentNode, FilenameUtils.getName(newPath))));
    }

    /**
     * This method generates a random valid node name.
     */
    public static String getRandomUniqueNodeName(Node parent) throws RepositoryException {
        // The name is built from a random UUID passed through the SanitizeNodeName OSGi service,
        // so it needs that service to be available.
        SanitizeNodeName sanitizeNodeName = OSGIServiceUtil.getService(NodeUtils.class, SanitizeNodeName.class);
        return sanitizeNodeName.getValidNodeName(UUID.randomUUID().toString());
    }

    /**
     * this method deletes a node with given path
     **/
    public static boolean deleteNode(Session session, String nodePath, boolean bSave) {
        try {
            if (session.nodeExists(nodePath)) {
                session.removeItem(nodePath);
            }
            if (bSave) {
                session.save();
            }
            return true;
        } catch (Exception e) {
            LOG.error("Error in deleting node {}", nodePath, e);
        }
        return false;
    }

    /**
     * Uses sling:OrderedFolder for DAM paths and nt:folder otherwise. The session is saved even
     * when the folder already existed, and every failure, including a missing parent, is silently
     * ignored.
     */
    public static void CreateFolder(Session session, String parentNodePath, String folderName, boolean isDamFolder) {
        try {
            Node parentNode = session.getNode(parentNodePath);
            if (!parentNode.hasNode(folderName)) {
                parentNode.addNode(folderName, isDamFolder ? "sling:OrderedFolder" : "nt:folder");
            }
            session.save();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the existing child if there is one; otherwise it adds one with the default primary
     * type the parent allows.
     */
    public static Node createChildNode(Node parent, String child) throws RepositoryException {
        if (parent.hasNode(child)) {
            return parent.getNode(child);
        }
        return parent.addNode(child);
    }

    /**
     * Given a path, creates folder structure for it if not present already.
     */

    public static String PrepareFolders(Session session, String path, boolean isDamPath) {
        if (!PathUtils.isAbsolutePath(path)) {
            throw new IllegalArgumentException("Not an absolute path.");
        }
        String[] folders = MiscUtils.split(path, "/");
        String target = "/";
        if (folders.length > 0) {
            for (String folder : folders) {
                // Empty segments, such as the one before the leading slash, are skipped.
                if (folder.length() > 0) {
                    // Dots are replaced with hyphens in every created folder name, so callers must
                    // use the returned path and not the input.
                    String targetName = folder.replace('.', '-');
                    CreateFolder(session, target, targetName, isDamPath);
                    target += targetName + "/";
                }
            }
        }
        return target;
    }

    /**
     * Creates intermediate nodes as nt:folder and the last node as nt:file, then adds the required
     * nt:resource content child holding the text as jcr:data with a text/plain MIME type.
     */
    public static void createNTFile(Session session, String path, String fileContent, boolean bSave)
            throws RepositoryException {
        // Create parent folder structure
        JcrUtil.createPath(path, NodeType.NT_FOLDER, NodeType.NT_FILE, session, false);

        // Create mandatory nt:resource child
        Node jcrContentNode = JcrUtil.createPath(NodeUrlUtil.appendJCRContent(path), NodeType.NT_RESOURCE, session);
        ValueFactory factory = session.getValueFactory();
        // Set Content data
        jcrContentNode.setProperty(JcrConstants.JCR_DATA, factory.createValue(fileContent));
        jcrContentNode.setProperty(JcrConstants.JCR_MIMETYPE, MediaType.TEXT_PLAIN.toString());
        if (bSave) {
            session.save();
        }
    }

    /**
     * The string is stored as UTF-8 bytes in a binary property. The change is not saved.
     */
    public static void setBinaryProperty(Node node, String property, String data, Session session)
            throws RepositoryException {
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        node.setProperty(property, binary);
    }

    /**
     * This method is used to prepare target hierarchy irrespective of collection and
     * files
     */

    public static String PrepareTargetHierarchy(Session session, String srcNode, String targetNodeBase,
                                                boolean isDamPath) {
        PrepareFolders(session, targetNodeBase, isDamPath);
        String[] folders = MiscUtils.split(srcNode, "/");
        String target = targetNodeBase;
        if (folders.length > 3) {
            for (int i = 3; i < folders.length - 1; i++) {
                String targetname = folders[i].replace('.', '-');
                CreateFolder(session, target, targetname, isDamPath);
                target += "/" + targetname;
            }
        }
        return target;
    }

    /**
     * This method is used to compute the target hierarchy path, without creating folders
     */

    public static String GetTargetHierarchy(Session session, String srcNode, String targetNodeBase,
                                            boolean isDamPath) {
        String[] folders = MiscUtils.split(srcNode, "/");
        String target = targetNodeBase;
        if (folders.length > 3) {
            for (int i = 3; i < folders.length - 1; i++) {
                String targetname = folders[i].replace('.', '-');
                target += "/" + targetname;
            }
        }
        return target;
    }

    /**
     * This method is used to set last executed time for a given file path.
     **/
    public static boolean setCurrentTimer(String outputHistoryPath, Session session, String property, long currentTime) {
        try {
            session.getNode(outputHistoryPath).setProperty(property, currentTime);
            session.save();
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /*
     * This method is used to return the no sign on class attribute
     * */

    public static String getClassWithoutSign(String classVal) {
        if (classVal.startsWith("+") || classVal.startsWith("-")) classVal = classVal.substring(1);
        return classVal;
    }


    /**
     * Builds the CSS class in steps. It starts from "class", is replaced by "wrapclass" when set,
     * and then by "outputclass" when "outputclassflag" is "true". Align and valign classes are
     * appended last: class "p" with align "left" gives "p text-align-left ".
     */
    public static String getOutputClass(ValueMap properties) {
        String wrapClass = (String) properties.get("wrapclass", "");
        String outputClassFlag = (String) properties.get("outputclassflag", "");
        String outputClass = (String) properties.get("outputclass", "");
        String classProp = (String) properties.get("class", "");
        String finalClass = classProp;
        String alignclass = (String) properties.get("align", "");
        String valignclass = (String) properties.get("valign", "");
        if (wrapClass != null && !wrapClass.isEmpty()) finalClass = wrapClass;

        if (outputClassFlag != null && outputClassFlag.equalsIgnoreCase("true") && outputClass != null && !outputClass.isEmpty())
            finalClass = outputClass;

        if (alignclass != null && !alignclass.isEmpty()) {
            finalClass += " text-align-" + alignclass + " ";
        }
        if (valignclass != null && !valignclass.isEmpty()) {
            finalClass += " vertical-align-" + valignclass + " ";
        }
        return finalClass;
    }

    /**
     * Callers must pass a dam:Asset node, whose original rendition is read, or an nt:file node,
     * whose jcr:content is read. The caller owns the returned stream and must close it.
     */
    public static java.io.InputStream getJcrData(Node node) throws RepositoryException {
        Node contentNode = null;
        if (node.isNodeType("dam:Asset")) {
            contentNode = node.getNode("jcr:content/renditions/original/jcr:content");
        } else if (node.isNodeType("nt:file")) {
            contentNode = node.getNode("jcr:content");
        }
        return contentNode.getProperty("jcr:data").getBinary().getStream();
    }

    /**
     * Removes every direct child of the node; the change is not saved.
     */
    public static void removeChildren(Node parent) throws RepositoryException {
        NodeIterator children = parent.getNodes();
        while (children.hasNext()) {
            ((Node) children.next()).remove();
        }
    }

    /**
     * check whether the asset has no revisions
     *
     * @param asset
     */
    public static Boolean isRootVersion(Asset asset) {
        Boolean flag = true;
        try {
            final Collection<Revision> versions = asset.getRevisions(null);
            Iterator<Revision> revIter = versions.iterator();
            if (revIter.hasNext()) {
                flag = false;
            }
        } catch (Exception e) {
            flag = true;
        }

        return flag;

    }

    /**
     * Builds a yyyy/MM/dd folder under the base. Whenever the day folder holds exactly rollover
     * children it moves on to suffixed folders "dd_1", "dd_2" and so on, creating each one. It
     * returns the folder path with a trailing slash, or null on any failure.
     */
    public static String prepareDateHierarchy(Session session, String targetNodeBase, int rollover) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            Date date = new Date(System.currentTimeMillis());
            String path = formatter.format(date);
            String target = PrepareFolders(session, targetNodeBase + "/" + path, true);
            Node targetNode = session.getNode(target);
            int count = 1;
            // Only an exact match with rollover moves on to the next suffix; with rollover 3, a
            // folder holding 3 children leads to the next candidate.
            while (targetNode.getNodes().getSize() == rollover) {
                target = PrepareFolders(session, targetNodeBase + "/" + path + "_" + count, true);
                targetNode = session.getNode(target);
                count++;
            }
            return target;
        } catch (Exception ex) { //ignore
        }

        return null;
    }

    /**
     * Adds each child's name-to-path entry, but keeps any mapping already in the map, so across
     * repeated calls the first node seen for a name wins.
     */
    public static void addToMap(Node templatesNode, Map<String, String> templatesMap) throws RepositoryException {
        NodeIterator iter = templatesNode.getNodes();
        while (iter.hasNext()) {
            Node templateNode = iter.nextNode();
            if (!templatesMap.containsKey(templateNode.getName())) {
                templatesMap.put(templateNode.getName(), templateNode.getPath());
            }
        }
    }

    /**
     * Returns false for a null node or when JcrUtil.setProperty throws, with the failure logged
     * only at debug level.
     */
    public static boolean setPropertySafe(Node node, String propertyName, Object value) {
        if (node == null) return false;

        try {
            JcrUtil.setProperty(node, propertyName, value);
        } catch (RepositoryException e) {
            LOG.debug("Error in setting property {} with value {}", propertyName, value);
            return false;
        }

        return true;
    }

    /**
     * fmDocIdStatus can hold "STATUS|metadata", and only the part before the first '|' is mapped
     * to a Status. A missing property counts as DISABLED.
     */
    public static Status getDocIdUpdateStatus(Node node) {
       String status = getStringProperty(node, "fmDocIdStatus", Status.DISABLED.getValue());
       if (status.contains("|")) {
          status = status.substring(0, status.indexOf("|"));
       }
       return Status.fromValue(status);
    }

    /**
     * Creates the asset through the facade and then marks its doc-id update as pending. The
     * pending mark is only set in UUID mode, and it is saved only when save is true.
     */
    public static void createAssetWithIdUpdateEnabled(String path, InputStream is, String mimeType, boolean save, ResourceResolver resolver) {
       AssetManagerFacade assetManager = new AssetManagerFacade(resolver);
       assetManager.createAsset(path, is, mimeType, false);
       enableDocIdUpdate(path, resolver.adaptTo(Session.class), save);
    }

    /**
     * The PENDING status goes on the node's jcr:content child. The session is saved when requested
     * even when UUID mode is off and nothing was changed. Failures are logged as warnings and not
     * rethrown.
     */
    public static void enableDocIdUpdate(String node, Session session, boolean save)  {
        try {
            if (Environment.isUUID()) {
                LOG.info("Enabling DocId update for node {}", node);
                Node jcrNode = session.getNode(node + "/jcr:content");
                updateDocIdProcessingStatus(jcrNode, Status.PENDING, null);
            }
            if (save) {
                session.save();
            }
        } catch (RepositoryException e) {
            LOG.warn("Failed to enable docId update for the node {} with error", node, e);
        }
    }

    /**
     * Writes COMPLETED directly on the given node, which must be the content node that
     * enableDocIdUpdate marked. Nothing is saved.
     */
    public static void completeDocIdUpdate(Node node) throws RepositoryException {
        LOG.debug("Marking the docId update as completed for node {}", node.getPath());
        updateDocIdProcessingStatus(node, Status.COMPLETED, null);
    }

    /**
     * The stored value is the status value alone, or "value|metadata" when metadata is non-empty,
     * which is the format getDocIdUpdateStatus splits.
     */
    private static void updateDocIdProcessingStatus(Node node, Status status, String metadata) throws RepositoryException {
        LOG.debug("Updating the docIdStatus to {} for node {}", status.getValue(), node.getPath());
        if (metadata != null && !metadata.isEmpty()) {
            LOG.debug("adding metadata {}", metadata);
            node.setProperty("fmDocIdStatus", status.getValue() + "|" + metadata);
        } else {
            node.setProperty("fmDocIdStatus", status.getValue());
        }

    }

    /**
     * Steps:
     * .Add the mix:versionable mixin if it is missing.
     * .Remove the 'fmdita-newfile' property once the node has a version other than the root version.
     * .If the base version is '1.0', remove that version (removing and re-adding the mixin).
     * .If only the root version is left, the node has no 'fmdita-newfile' property and the resource is an asset:
     * check out the node, set 'cq:versionCreator', check in and out again, clear 'cq:versionCreator'
     * and record the new base version as the last created version.
     * .Remove the label named like the base version, if present.
     */
    public static void handlePostProcessCreateVersion(Session session, ResourceResolver resolver, String xmlpath) throws Exception {
        // The node must have a jcr:content child, or getNode throws before any change is made.
        Node node = session.getNode(xmlpath);
        Node jcrNode = node.getNode("jcr:content");

        NodeType[] nTypes = node.getMixinNodeTypes();
        Stream<NodeType> vstream =
                Arrays.stream(nTypes).filter(x -> x.toString().equals("mix:versionable"));
        Optional<NodeType> option = vstream.findFirst();
        boolean present = option.isPresent();
        // The mixin is added and saved right away because the version manager calls below require
        // a versionable node. On failure, refresh(false) discards the unsaved change.
        if (present == false) {
            try {
                node.addMixin("mix:versionable");
                session.save();
            } catch (RepositoryException e) {
                session.refresh(false);
                LOG.error("Uanble to add mix versionable. 1.0 version for {} may be empty or not created {}", xmlpath, e);
            }
        }

        VersionManager vm = session.getWorkspace().getVersionManager();
        VersionHistory vh = vm.getVersionHistory(xmlpath);
        // The base version here is the newest version by creation date, not the version manager's
        // own base version.
        Version baseVersion = NodeUtils.getBaseVersion(vh);
        
        Resource resource = resolver.getResource(xmlpath);
        // Once any real version exists the file is no longer new, so the marker is removed. This
        // change is saved by the later saves in this method, if they run.
        if (!"jcr:rootVersion".equals(baseVersion.getName())) {
            if (jcrNode.hasProperty("fmdita-newfile")) {
                jcrNode.getProperty("fmdita-newfile").remove();
            }
        }

        if (baseVersion.getName().equals("1.0")) {
            // The original rendition binary of the frozen node is held while the version is
            // removed and released in the finally block.
            Binary bin = baseVersion.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary();
            try {
                // Removing the mixin and saving comes before removeVersion, and the mixin is added
                // back afterwards so the node stays versionable.
                node.removeMixin("mix:versionable");
                session.save();
                vh.removeVersion("1.0");
                node.addMixin("mix:versionable");
                session.save();
            } catch (RepositoryException e) {
                session.refresh(false);
                LOG.error("Uanble to remove empty 1.0 version. 1.0 version for {} may be empty or not created {} ", xmlpath, e);
            } finally {
                bin.dispose();
            }
        }
        // Read again because version 1.0 may have just been removed.
        baseVersion = NodeUtils.getBaseVersion(vh);

        // Only the root version exists and the file is not marked with fmdita-newfile
        if (baseVersion.getName().equals("jcr:rootVersion") && (!jcrNode.hasProperty("fmdita-newfile"))) {
            if (resource != null) {
                Asset asset = resource.adaptTo(Asset.class);
                if (asset != null) {
                    // checkin requires a checked-out node, so check out first if needed.
                    if (!vm.isCheckedOut(xmlpath)) {
                        vm.checkout(xmlpath);
                    }

                    // The creator is saved before checkin so the new version's frozen content
                    // records the current user. The following checkout makes the node editable
                    // again, and the property is then cleared.
                    jcrNode.setProperty("cq:versionCreator", session.getUserID());
                    session.save();
                    vm.checkin(xmlpath);
                    vm.checkout(xmlpath);
                    jcrNode.setProperty("cq:versionCreator", (Value) null);
                    session.save();
                    // The version that checkin just created is recorded as the last created
                    // version for this path.
                    baseVersion = NodeUtils.getBaseVersion(vh);
                    ImportServletUtils.getInstance().addLastCreatedVersionInNode(session, xmlpath, baseVersion.getName());
                }
            }
        }
       
        final String[] versionLabels = vh.getVersionLabels();
        final List<String> list = Arrays.asList(versionLabels);
        // A label equal to the base version's name is removed, so no label is left with the same
        // text as that version name.
        if (list.contains(baseVersion.getName())) {
            vh.removeVersionLabel(baseVersion.getName());
        }
       
        return;
    }
 
    /**
     * All privileges in permissionsRequired must be granted; the loop returns false at the first
     * one that is missing.
     */
    public static boolean hasCheckinCheckoutPermission(String path, AccessControlManager acm) throws RepositoryException {
        boolean has_permission = false;
        for (String permission : permissionsRequired) {
            has_permission = ACLUtils.getPermission(path, permission, acm);
            if (!has_permission) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the node to a new name under the same parent and saves at once, which also saves any
     * other pending changes in the session.
     */
    public static void renameNode(Node node, String newName, Session session) throws RepositoryException {
        session.move(node.getPath(), node.getParent().getPath() + "/" + newName);
        session.save();

    }

    /**
     * Returns the value of cq:drivelock on jcr:content, or an empty string when there is none. A
     * missing node or content child throws.
     */
    public static String getLockOwner(String path, Session session) throws RepositoryException {
        Node fileNode = session.getNode(path);
        Node jcrNode = fileNode.getNode("jcr:content");
        String lockOwner = (jcrNode.hasProperty("cq:drivelock")) ? jcrNode.getProperty("cq:drivelock").getValue().getString() : "";
        LOG.debug("lockowner for path {} is {} ", path, lockOwner);

        return lockOwner;
    }

    /**
     * Sorts in place by exchange, ascending by compareVersions, and moves every "Current" entry to
     * the end. ["Current","1.2","1.10"] becomes ["1.2","1.10","Current"], because 2 is less than
     * 10 numerically. Every other entry must hold only numeric dot-separated segments.
     */
    public static void sortVersions(String[] versions) {
        for (int i = 0; i < versions.length; i++) {
            for (int j = i + 1; j < versions.length; j++) {
                // When the left entry is "Current" it is always swapped rightward, so "Current"
                // ends up after all numbered versions.
                if (versions[i].equals("Current")) {
                    String temp = versions[i];
                    versions[i] = versions[j];
                    versions[j] = temp;
                } else if (!versions[j].equals("Current")) {
                    if (compareVersions(versions[i], versions[j]) == 1) {
                        String temp = versions[i];
                        versions[i] = versions[j];
                        versions[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Compares dot-separated numeric segments from left to right and returns 1 only when o1 is
     * greater; otherwise it returns 0. "1.10" vs "1.2" returns 1. "1.0.1" vs "1.0" also returns 1:
     * the shared segments are equal, and the longer string wins when one has more segments.
     */
    private static int compareVersions(String o1, String o2) {
        int fromIndex1 = 0;
        int fromIndex2 = 0;
        boolean flag = false;
        while (true) {
            flag = false;
            final int d1 = o1.indexOf(".", fromIndex1);
            final int d2 = o2.indexOf(".", fromIndex2);
            // flag marks that exactly one string has no further dot, so this is the last segment
            // that can be compared pairwise.
            if (d1 == -1 && d2 != -1) {
                flag = true;
            }
            if (d2 == -1 && d1 != -1) {
                flag = true;
            }
            String s1 = (fromIndex1 == d1 || d1 == -1) ? o1.substring(fromIndex1) : o1.substring(fromIndex1,d1);
            String s2 = (fromIndex2 == d2 || d2 == -1) ? o2.substring(fromIndex2) : o2.substring(fromIndex2,d2);
            // A non-numeric segment throws NumberFormatException to the caller.
            final int num1 = Integer.parseInt(s1);
            final int num2 = Integer.parseInt(s2);  
            if (num1 != num2) {
               return ((num1 > num2) ? 1 : 0);
            }
            if (flag) {
               return (o1.length() > o2.length()) ? 1 : 0;
            }
            // both versions are fully compared and equal
            if (d1 == -1 && d2 == -1) {
               return 0;
            }
            fromIndex1 = d1 + 1;
            fromIndex2 = d2 + 1;
        }

    }

    /**
     * Unlike getBaseVersion(VersionHistory), this asks the version manager for the node's base
     * version. It returns null, after logging, when the path is missing or not versionable.
     */
    public static Version getBaseVersion(Session session, String path) {
      Version baseVersion = null;
      try {
          final VersionManager versionMgr = session.getWorkspace().getVersionManager();
          baseVersion = versionMgr.getBaseVersion(path);
      } catch(Exception ex) {
         LOG.info("Error: Unable to get base version for '{}'", path, ex);
      }
      return baseVersion;
    }
   
    /**
     * A history that cannot be read is passed on as null, so the overload below returns null
     * instead of throwing.
     */
    public static Version getNodeForWhichlabelExistsInNodeHistory(Session session, String path, String label) {
      VersionHistory history = null;
      Version ver = null;
      try {
         history = session.getWorkspace().getVersionManager().getVersionHistory(path);
      } catch (RepositoryException e) {
          LOG.error("unable to get version history for node {} ", path);
          LOG.debug("unable to get version history for node {} ", path, e);
          history = null;
      }

      return getNodeForWhichlabelExistsInNodeHistory(history, label);
   
   }

    
    /**
     * Returns the version the label points to, or null when the history is null, the label is
     * blank or absent, or the lookup fails. The label is checked first so that a missing label
     * gives null without an exception.
     */
    public static Version getNodeForWhichlabelExistsInNodeHistory(VersionHistory history, String label) {
        Version ver = null;
      
         if(history == null) {
            LOG.info("version history is null for path ");
            return null;
         }
      
         if(StringUtils.isBlank(label)) {
            LOG.info("label is empty {}", label);
            return null;
         }
             
            // check if the label exists in the history.
         boolean hasVersionLabel = false;  
         try {
            if(history.hasVersionLabel(label)) {
               LOG.info("history has version label {} ", label);
               hasVersionLabel = true;
            } else {
               LOG.info("history does not have version label {} ", label);
               hasVersionLabel = false;
            }
         } catch(RepositoryException e) {
            LOG.error("unable to check if history has version label");
            LOG.debug("unable to check if history has version label", e);
            ver = null;
            hasVersionLabel = false;
         }
      
         if(hasVersionLabel == false) {
            LOG.info("version history does not have label {} ", label);
            return null;
         }
      
         // A label can still be listed while its version cannot be resolved; that case is also
         // treated as no version and returns null.
         try {
            ver = history.getVersionByLabel(label);
         } catch(RepositoryException e) {
            LOG.info("the version exists in the version labels lists but due to purging the lists of labels is not uppdated so it is a stale version {} ", label);
            LOG.debug("the version exists in the version labels lists but due to purging the lists of labels is not uppdated so it is a stale version {}", label, e);
            ver = null;
         }
         return ver;
      
    }


}
