/*
 * A Reference whose value is a UUID string, optionally followed by a file extension and a
 * bookmark. Its resource path is the UUID base name with both removed. getNode resolves the UUID
 * to a JCR node through a query and returns a node only if its post-processing is in sync. It also
 * handles a reference to its own document and the case of several nodes sharing one UUID.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.LanguageUtil;

import java.util.List;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.util.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Reference interface based on uuid.
 */
public class UuidReference implements Reference {

    public static final String UUID_PREFIX = "GUID-";
    private static final Logger log = LoggerFactory.getLogger(UuidReference.class.getName());

    /**
     * Node path of the document the reference was found in; null when the reference was created
     * without one.
     */
    private String source = null;

    private String value;

    public UuidReference(String value) {
        this.value = value;
    }

    public UuidReference(String source, String value) {
        this.source = source;
        this.value = value;
    }

    /**
     * Creates a new instance of UuidReference with a uuid generated through
     * UUID.randomUUID().toString();.
     */
    public static UuidReference getInstance() {
        // The generated value has the "GUID-" prefix but no extension and no language suffix.
        return new UuidReference(UUID_PREFIX + UUID.randomUUID().toString());
    }

    /**
     * Creates a new random uuid for the given path, suffixed with the language
     * of its language root (if any) and carrying the path's extension.
     */
    public static UuidReference getInstance(String path) {
    	// The language suffix stays empty unless the path lies under a language root.
    	String lang = ""; 
    	String langRootPath = LanguageUtil.getLanguageRoot(path);
    	if (langRootPath != null) {
    		lang = "-" + UuidUtils.sanitizeLanguageCodeForUUIDProperty(Text.getName(langRootPath));
    	}
        // Under a language root named "en", the value is "GUID-<random>-" plus the sanitized root
        // name, followed by the extension that appendExt takes from the path.
        return new UuidReference(UuidUtils.appendExt(UUID_PREFIX + UUID.randomUUID().toString()+lang, path));
    }

    @Override
    public <T> T accept(ReferenceVisitor<T> rv) {
        return rv.visit(this);
    }

    @Override
    public String getString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public String getSource() {
        return source;
    }

    protected String getUuid() {
        // FilenameUtils.getBaseName drops any directory and extension from what remains after the
        // bookmark is removed, so "GUID-abc.dita" gives "GUID-abc".
        return FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(value));
    }

    @Override
    public String getResourcePath() {
        return getUuid();
    }

    @Override
    public String extractHash() {
        String hash = PathUtils.getBookmark(value, false);
        return hash;
    }

    @Override
    public String extractNonHash() {
        return PathUtils.getURLWithoutBookmark(value);
    }

    @Override
    public Node getNode(Session session) {
        List<Node> nodes = null;
        try {
            // When the source node's base name equals this UUID, the reference points at its own
            // document; if that node exists but is not in sync, null is returned before any query.
            if (source != null && getResourcePath().equals(FilenameUtils.getBaseName(source))) {
                // source is the id of the current node
                
                if (session.nodeExists(source)) {
                    // we need to check if the node is post processed
                    try {
                        Node node = session.getNode(source);
                        if (!UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
                            throw new RepositoryException("Node not postprocessed");
                        }
                    } catch (RepositoryException e) {
                        log.warn("File {} is not postprocessed yet but getNode() was called", source, e);
                        return null;
                    }
                }
            }
            // look up nodes by uuid
            nodes = UuidUtils.lookupByUUID(getResourcePath(), session.getWorkspace().getQueryManager());
            int size = nodes.size();
            // A single match is returned only if its post-processing is in sync; otherwise the
            // method logs it and returns null.
            if (size == 1) {
                Node node = nodes.get(0);
                if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
                    return node;
                } else {
                    log.warn("Found node for ref " + value + " at " + node.getPath() + " but returning null due to out of sync");
                    return null;
                }
            } else if (size == 0) {
                return null;
            }
            // if there are multiple nodes with that uuid
            Node node = null;
            
            {
            	    StringBuffer sameUuidStrBuffer = new StringBuffer();
		    	// All paths that share the UUID are logged, joined with ':'.
		    	for (Node _node : nodes) {
		    		sameUuidStrBuffer.append(_node.getPath());
		    		sameUuidStrBuffer.append(":");
		    	}
		    	log.warn("Following paths have same uuid {}", sameUuidStrBuffer.toString());
            }
            
            // there should be a sync node
            for (Node _node : nodes) {
                if (UuidUtils.checkIfPostProcessAfterCreateInSync(_node)) {
                    if (node == null) {
                        node = _node;
                    } else {
                        // more than one node of IN SYNC
                        throw new RepositoryException("Multiple uuids in sync " + this.getResourcePath() + " found");
                    }
                }
            }
            if (node != null) {
                log.warn("Multiple uuids " + this.getResourcePath() + " found");
            }
            return node;
        } catch (Exception ex) {
            // Failures are logged at info level, and the method returns null.
            log.info("Unable to run getNode {} {}",source,value,ex);
        }
        return null;
    }

}
