package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.jcr.Session;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Makes the document converters: a document is parsed with the parser of the profile that covers
 * its path, and its references are rewritten in the DOM with the reference converter.
 */
public class DitaDocumentConverterFactory {

    /**
     * A new converter on every call; instances share nothing but the cache and session passed in.
     */
    public static DitaDocumentConverter getInstance(ProfileCache cache, ReferenceVisitor<Reference> converter, Session session) {
        return new DomDitaDocumentConverter(cache, converter, session);
    }

    /**
     * Converter working on a DOM: references are rewritten by a DOMConverter over the elements the
     * default DOMQueryTraverser query selects.
     */
    private static class DomDitaDocumentConverter implements DitaDocumentConverter {

        private final ProfileCache cache;
        private final Session session;
        private ReferenceVisitor<Reference> converter;

        DomDitaDocumentConverter(ProfileCache cache, ReferenceVisitor<Reference> converter, Session session) {
            this.cache = cache;
            this.converter = converter;
            this.session = session;
        }

        @Override
        public ReferenceVisitor<Reference> getConverter() {
            return converter;
        }

        @Override
        public void setConverter(ReferenceVisitor<Reference> converter) {
            // Swapping the converter changes every later read and write through this instance.
            this.converter = converter;
        }

        @Override
        public Document stream2doc(String source, InputStream is) throws Exception {
            // The parser is chosen from the profile covering the source path.
            Document doc = cache.getDomParserFromPath(source, session).parse(is);
            convert(source, doc);
            return doc;
        }

        @Override
        public InputStream doc2stream(String source, Document doc) throws Exception {
            // The document passed in is rewritten in place before it is serialized.
            convert(source, doc);
            return serialize(doc);
        }

        @Override
        public InputStream stream2stream(String source, InputStream is) throws Exception {
            // Converted once, inside stream2doc; serialize does not convert again.
            return serialize(stream2doc(source, is));
        }

        private void convert(String source, Document doc) throws Exception {
            new DOMQueryTraverser().traverse(doc, source, new DOMConverter(converter));
        }

        /**
         * Serializes in the encoding the document was read in; attributes the DTD defaulted are
         * left out.
         */
        private InputStream serialize(Document doc) {
            DOMImplementationLS implementation = (DOMImplementationLS) doc.getImplementation();
            LSSerializer serializer = implementation.createLSSerializer();
            LSOutput output = implementation.createLSOutput();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getInputEncoding is null for a document not parsed from a stream, hence the UTF-8
            // fallback.
            output.setEncoding(doc.getInputEncoding() == null ? "UTF-8" : doc.getInputEncoding());
            output.setByteStream(bytes);
            serializer.write(doc, output);
            // The whole serialized document is held in memory.
            return new ByteArrayInputStream(bytes.toByteArray());
        }
    }
}
