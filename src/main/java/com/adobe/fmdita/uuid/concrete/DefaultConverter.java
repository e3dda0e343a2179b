/*
 * Identity converter: both visits return the given reference unchanged, as CORSerialization relies
 * on before doc2stream.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

public class DefaultConverter implements ReferenceVisitor<Reference> {

    @Override
    public Reference visit(PathReference ref) {
        return ref;
    }

    @Override
    public Reference visit(UuidReference ref) {
        return ref;
    }

}
