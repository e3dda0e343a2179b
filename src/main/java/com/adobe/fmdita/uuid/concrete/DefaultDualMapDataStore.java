package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DualMapDataStore;

import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

/**
 * The path/uuid store kept in two BTrees under /var/dxml/btree: path-to-uuid, keyed by path, and
 * uuid-to-path, keyed by uuid. It holds the uuids given to paths that are referenced before their
 * file exists; the uuid step drops the entries once the file carries its uuid.
 */
public class DefaultDualMapDataStore implements DualMapDataStore {

    private static final String BTREE_ROOT = "/var/dxml/btree";
    private static final String PATH_TO_UUID = "path-to-uuid";
    private static final String UUID_TO_PATH = "uuid-to-path";

    private final Session session;

    public static DefaultDualMapDataStore getInstance(Session session) {
        return new DefaultDualMapDataStore(session);
    }

    private DefaultDualMapDataStore(Session session) {
        this.session = session;
    }

    @Override
    public Property getValue(String key, boolean isPath) throws Exception {
        try {
            // Every exception of the lookup is turned into null.
            return btree(isPath).getProperty(key);
        } catch (Exception e) {
            // no entry for the key
            return null;
        }
    }

    @Override
    public void setValue(String key, String value, boolean isPath) throws Exception {
        // Both sides are written: setValue(p, u, true) stores p to u in path-to-uuid and u to p in
        // uuid-to-path.
        btree(isPath).addProperty(key, session.getValueFactory().createValue(value));
        btree(!isPath).addProperty(value, session.getValueFactory().createValue(key));
    }

    @Override
    public void removeValue(String key, boolean isPath) throws Exception {
        // Removes the entry of the given side only; its mirror in the other tree stays.
        Property prop = getValue(key, isPath);
        if (prop != null) {
            prop.remove();
        }
    }

    /**
     * The tree of the side the key is on, its root node made when missing.
     */
    private BTree btree(boolean isPath) throws Exception {
        String name = isPath ? PATH_TO_UUID : UUID_TO_PATH;
        // Both tree nodes are created on demand on every call, before the tree is opened;
        // /var/dxml itself must exist.
        JcrUtils.getOrAddNode(JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree", "nt:unstructured"),
                name, "nt:unstructured");
        return BTree.getInstance(BTREE_ROOT + "/" + name, session);
    }
}
