package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidRetriever;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the uuid of a path: the fmUuid of the asset at the path, else its file name when that is a
 * uuid, else the uuid the path/uuid store holds for it (given to a path referenced before its file
 * was created). The reference carries the extension of the path, as references to the file are written.
 */
public class DefaultUuidRetriever implements UuidRetriever {

    private final DualMapDataStore store;

    public static DefaultUuidRetriever getInstance(DualMapDataStore store) {
        return new DefaultUuidRetriever(store);
    }

    private DefaultUuidRetriever(DualMapDataStore store) {
        this.store = store;
    }

    @Override
    public Reference retrieveUuid(String path, Session session) throws Exception {
        // A path with no node yet is still resolved through its name or the store.
        if (session.nodeExists(path)) {
            Node node = session.getNode(path);
            // The fmUuid stored on the asset wins over its name and the store.
            if (node.hasProperty("jcr:content/fmUuid")) {
                return new UuidReference(UuidUtils.appendExt(node.getProperty("jcr:content/fmUuid").getString(), path));
            }
        }
        if (ReferenceFactory.getInstance().getReference(null, path) instanceof UuidReference) {
            // A uuid file name is its own uuid; getName keeps the extension.
            return new UuidReference(FilenameUtils.getName(path));
        }
        Property stored = store.getValue(path, true);
        if (stored == null) {
            // No uuid known for the path: callers get null, not an exception.
            return null;
        }
        return new UuidReference(UuidUtils.appendExt(stored.getString(), path));
    }
}
