/*
 * Applies a list of reference converters in insertion order, feeding each one the previous result,
 * for either kind of reference it visits.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.ArrayList;
import java.util.List;

public class ChainConverter implements ReferenceVisitor {

    private List<ReferenceVisitor<Reference>> converters;

    public ChainConverter() {
        converters = new ArrayList<>();
    }

    public void addConverter(ReferenceVisitor<Reference> converter) {
        converters.add(converter);
    }

    @Override
    public Reference visit(PathReference ref) {        
        return convert(ref);
    }

    @Override
    public Reference visit(UuidReference ref) {
        return convert(ref);
    }

    /**
     * With converters A then B, the result is B applied to A's output. An empty list returns null.
     * A null from one converter makes the next converter start again from the original ref.
     */
    public Reference convert(Reference ref) {
        Reference updatedRef = null;
        for (ReferenceVisitor<Reference> converter : this.converters) {
            if (updatedRef == null) {
                updatedRef = ref.accept(converter);
            } else {
                updatedRef = updatedRef.accept(converter);
            }
        }
        return updatedRef;
    }
}
