/*
 * Maps references to UuidReferences while keeping each reference's source and bookmark. A path's
 * UUID is looked up through a retriever backed by DefaultDualMapDataStore. When no UUID exists, an
 * instance from getinstanceAndStore generates one and writes the path-to-UUID pair into the store,
 * while an instance from getinstance returns null.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidRetriever;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts references to UUID references. When a path has no uuid yet and a
 * store is available, a new uuid is generated and stored for it.
 * UuidConverter is not thread safe.
 */
public class UuidConverter implements ReferenceVisitor<Reference> {
    private static final Logger log = LoggerFactory.getLogger(UuidConverter.class.getName());
    private Map<String,String> cache = new HashMap<String,String>();
    private Session session;
    private DualMapDataStore store;
    private UuidRetriever uuidRetriever;

    /**
     * The store is still created to back the retriever but is not handed to the converter, so
     * lookups work and nothing is written.
     */
    public static UuidConverter getinstance(Session session) {
        DualMapDataStore store = DefaultDualMapDataStore.getInstance(session);
        UuidRetriever uuidRetriever = DefaultUuidRetriever.getInstance(store);
        return new UuidConverter(session,null,uuidRetriever);
    }
    
    public static UuidConverter getinstanceAndStore(Session session) {
        DualMapDataStore store = DefaultDualMapDataStore.getInstance(session);
        UuidRetriever uuidRetriever = DefaultUuidRetriever.getInstance(store);
        return new UuidConverter(session,store,uuidRetriever);
    }
    private UuidConverter(Session session,DualMapDataStore store,UuidRetriever uuidRetriever) {
        this.session=session;
        this.store = store;
        this.uuidRetriever = uuidRetriever;
    }
    
    @Override
    public Reference visit(PathReference ref) {
        try {
            String path = ref.getResourcePath();
            // A reference without a resource path cannot be looked up and yields null.
            if(null==path) {
                return null;
            }
            Reference uuid=null;
            
            if(null!=uuidRetriever) {
                uuid = uuidRetriever.retrieveUuid(path,session);
                if(null==uuid) {
                    if(null==store) {
                        return null;
                    }
                    // The new value looks like "GUID-<random>-<lang>" plus the path's extension,
                    // and setValue records the base name from getResourcePath, which has that
                    // extension dropped.
                    uuid = UuidReference.getInstance(path);
                    store.setValue(path, uuid.getResourcePath(), true);
                }
            }
            
            // A bookmark-only reference stays bookmark-only: appendHash("", hash) is returned and
            // the looked-up UUID is ignored.
            if (ref.extractNonHash().isEmpty()) {
                return new UuidReference(ref.getSource(), UuidUtils.appendHash("", ref.extractHash()));
            }
            
            // The UUID's non-bookmark part is joined with the original bookmark.
            return new UuidReference(ref.getSource(), UuidUtils.appendHash(uuid.extractNonHash(), ref.extractHash()));

        } catch (Exception e) {
            // Any exception, including one from the retriever or the store, is logged and turned
            // into a null result.
            log.warn("Error: Unable to convert {} to uuid ",ref.toString(),e);
        }

        return null;
    }
    
    @Override
    public Reference visit(UuidReference ref) {
        // Rebuilds an equivalent reference from its own parts, giving a new object with the same
        // source, path and bookmark.
        return new UuidReference(ref.getSource(), UuidUtils.appendHash(ref.extractNonHash(), ref.extractHash()));
    }
}
