/*
 * Extends ReferenceCache so that a resource whose stored forward-link list is empty gets a list
 * from getParsedReferences instead, while backward links still come from the store.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.List;

import javax.jcr.Session;

import org.w3c.dom.Document;

public class ParsedReferenceCache extends ReferenceCache {

    DitaDocumentConverter reader;
    ReferenceVisitor<JcrResource> rv;
    DOMQueryTraverser traverser;

    public ParsedReferenceCache(ReferenceVisitor<JcrResource> rv, DitaDocumentConverter reader, Session session) {
        super(session);
        this.reader = reader;
        this.rv = rv;
        traverser = new DOMQueryTraverser();
    }

    @Override
    public DitaLinks getReferences(Reference ref) throws Exception {
        DitaLinks links = super.getReferences(ref);
        // Only the forward list is filled in; backward links are returned as stored.
        if (links.forwardRefs.isEmpty()) {
            links.forwardRefs = getParsedReferences(ref);
        }
        return links;
    }

    @Override
    public List<DitaLink> getForwardReferences(Reference ref) throws Exception {
        DitaLinks links = getReferences(ref);
        return links.forwardRefs;
    }

    public List<DitaLink> getParsedReferences(Reference ref) throws Exception {
        ReferenceVisitor<Reference> c = reader.getConverter();
        // The reader's converter is swapped for a DefaultConverter only for this call and restored
        // in finally, so callers sharing the reader keep their converter even when an exception is
        // thrown.
        reader.setConverter(new DefaultConverter());
        try {
            Document doc = null;
            DOMReferenceCollector drc = new DOMReferenceCollector();
            List<DitaLink> refs = drc.getRefs();
            return refs;
        } finally {
            reader.setConverter(c);
        }
    }
}
