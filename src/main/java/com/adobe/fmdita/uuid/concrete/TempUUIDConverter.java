/*
 * Switches references between temporary and real form by adding or removing the "FMLANG-" prefix,
 * in a direction fixed at construction. Temporary values are held as PathReferences and real ones
 * as UuidReferences.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

/**
 * A utility class that converts between temp uuids and actual uuids. Temp uuids
 * are uuids with a prefix.
 */
public class TempUUIDConverter implements ReferenceVisitor<Reference> {

    public static enum TYPE {

        TEMP_TO_UUID, UUID_TO_TEMP
    }
    private final TYPE type;
    public static final String PREFIX = "FMLANG-";

    public TempUUIDConverter(TYPE type) {
        this.type = type;
    }

    @Override
    public Reference visit(PathReference ref) {
        // The prefixed value "FMLANG-GUID-x" becomes the UuidReference "GUID-x", and unprefixed
        // paths pass through unchanged.
        if (type == TYPE.TEMP_TO_UUID && ref.toString().startsWith(PREFIX)) {
            return new UuidReference(ref.getSource(), ref.toString().replaceFirst(PREFIX, ""));
        }
        return ref;
    }

    @Override
    public Reference visit(UuidReference ref) {
        if (type == TYPE.UUID_TO_TEMP) {
            // The prefix goes in front of the whole value, bookmark included.
            return new PathReference(ref.getSource(), PREFIX + ref.toString());
        }

        return ref;
    }
}
