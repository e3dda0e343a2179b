/*
 * Rewrites UUID references whose UUID is a key in a source-to-destination map. Path references and
 * unmapped UUIDs are returned unchanged.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyUuidConverter implements ReferenceVisitor<Reference> {

    private static final Logger log = LoggerFactory.getLogger(PathConverter.class.getName());

    HashMap<String, String> srcDestRefMap;

    /**
     * The map is stored as given, so later changes the caller makes to it are seen by visit.
     */
    public CopyUuidConverter(HashMap<String, String> srcDestRefMap){
        this.srcDestRefMap = srcDestRefMap;
    }

    @Override
    public Reference visit(PathReference ref) {
    	/*
    	 * Got PathReference, so not changing anything
    	 */
        return ref;
    }

    @Override
    public Reference visit(UuidReference ref) {
        String uuid = ref.getResourcePath();
        // Don't create a new UUIDReference since no conversion performed
        if(!srcDestRefMap.containsKey(uuid)) {
        	return ref;
        }
        else {
    		String new_uuid = srcDestRefMap.get(uuid);
    		String refString = ref.toString();
    		// String.replace swaps every occurrence of the old UUID in the reference text, and the
    		// new reference keeps the original source.
    		refString = refString.replace(uuid, new_uuid);
    		return new UuidReference(ref.getSource(), refString);
        }
    }
}
