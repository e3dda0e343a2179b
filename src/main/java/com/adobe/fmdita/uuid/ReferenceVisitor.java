package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

/**
 * Visitor over the kinds of {@link Reference}: converters turn a reference into another reference,
 * factories turn it into a resource.
 *
 * @param <T> the result of a visit
 */
public interface ReferenceVisitor<T> {

    /**
     * Reference.accept picks the overload, so each kind of reference reaches its own visit.
     */
    T visit(PathReference ref);

    T visit(UuidReference ref);
}
