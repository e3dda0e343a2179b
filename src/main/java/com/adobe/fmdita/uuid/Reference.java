package com.adobe.fmdita.uuid;

import javax.jcr.Node;
import javax.jcr.Session;

/**
 * A reference from a DITA document (href, conref, data, ...) to a resource, given either as a path
 * or as a uuid. toString() gives the reference text as written.
 */
public interface Reference {

    /**
     * Accept method of the visitor pattern: calls the visit overload of this reference's kind.
     */
    <T> T accept(ReferenceVisitor<T> rv);

    /**
     * The string that is persisted in the dita document or map for this reference.
     */
    String getString();

    /**
     * The path of the document that contains the reference, or null.
     */
    String getSource();

    /**
     * The key of the referenced resource (absolute path or uuid), or null when it is not a locally
     * managed resource.
     */
    String getResourcePath();

    /**
     * The fragment after "#", or null when there is none.
     */
    String extractHash();

    /**
     * The reference text without the "#" fragment.
     */
    String extractNonHash();

    /**
     * The jcr node of the referenced resource, or null when it cannot be found.
     */
    Node getNode(Session session);
}
