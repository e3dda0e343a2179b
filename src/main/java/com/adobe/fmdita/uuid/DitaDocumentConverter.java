package com.adobe.fmdita.uuid;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Parses and serializes DITA documents, rewriting every reference in them (href, conref,
 * conrefend, object data) with the current reference converter on the way.
 */
public interface DitaDocumentConverter {

    /**
     * This is the converter applied to each reference while parsing and serializing.
     */
    ReferenceVisitor<Reference> getConverter();

    /**
     * Setting it changes how every later call rewrites references; earlier results are left
     * untouched.
     */
    void setConverter(ReferenceVisitor<Reference> converter);

    /**
     * Parses the stream of the document at source and converts its references.
     */
    Document stream2doc(String source, InputStream is) throws Exception;

    /**
     * Converts the references of the document at source and serializes it.
     */
    InputStream doc2stream(String source, Document doc) throws Exception;

    /**
     * Parses, converts and serializes the stream of the document at source.
     */
    InputStream stream2stream(String source, InputStream is) throws Exception;
}
