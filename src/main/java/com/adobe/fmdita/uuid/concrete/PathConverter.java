/*
 * Converts references into PathReferences whose text is relative to the reference's source. Local
 * path references are rewritten, while fragment-only and external ones pass through unchanged.
 * Uuid references are resolved first through the repository node and then through the
 * DualMapDataStore, yielding null when neither finds a path or a lookup throws.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathConverter implements ReferenceVisitor<Reference> {

    private static final Logger log = LoggerFactory.getLogger(PathConverter.class.getName());
    public Map<String, String> cache = new HashMap<>();
    private Session session;
    private DualMapDataStore store;

    /**
     * Each call builds a new converter bound to the session's default DualMapDataStore.
     */
    public static PathConverter getinstance(Session session) {
        return new PathConverter(session);
    }

    protected PathConverter(Session session, DualMapDataStore store) {
        this.session = session;
        this.store = store;
    }

    protected PathConverter(Session session) {
        this(session, DefaultDualMapDataStore.getInstance(session));
    }

    @Override
    public Reference visit(PathReference ref) {
        String path = ref.getResourcePath();
        //Just return external path references as it is
        if (path == null || ref.extractNonHash().isEmpty()) {
            return ref;
        }
        return getRelativeReference(path, ref.getSource(), ref.extractHash());
    }

    /**
     * Creates appropriate PathReference object
     */
    @Override
    public Reference visit(UuidReference ref) {
        try {
            Node node = ref.getNode(session);
            if (node != null) {
                String path = node.getPath();
                return getRelativeReference(path, ref.getSource(), ref.extractHash());
            }
            if (store == null) {
                return null;
            }
            // Falls back to the store when the uuid has no node; the stored property's string is
            // taken as the path.
            Property prop = store.getValue(ref.getResourcePath(), false);
            if (prop == null) {
                return null;
            }
            String path = prop.getString();
            return getRelativeReference(path, ref.getSource(), ref.extractHash());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns appropriate flavour of PathReference object for relative paths
     *
     * @param path   - input path
     * @param source - source of the ref
     * @param hash   - hash value
     * @return appropriate PathReference object
     */
    public Reference getRelativeReference(String path, String source, String hash) {
        // Without a source, the path stays absolute. With one, it is made relative to the source's
        // directory: a source of /a/b/map.ditamap gives /a/b from getFullPathNoEndSeparator, and
        // separators are then normalized to forward slashes.
        if (source != null) {
            path = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(source), path));
        }
        return new PathReference(source, UuidUtils.appendHash(path, hash));
    }
}
