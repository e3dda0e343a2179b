/*
 * Restricts DitaDoc to topics: the parent constructor parses the stream, then any document whose
 * type is not TOPIC is rejected with IllegalArgumentException, so non-topic input is still fully
 * parsed before the rejection.
 */
package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.profiles.DomParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ContentDocument extends DitaDoc {
    protected ContentDocument(InputStream iStream, DomParser parser) throws
            ParserConfigurationException, SAXException, IOException {
        super(iStream, parser);

        if (super.getDocumentType() != DocumentType.TOPIC) {
            throw new IllegalArgumentException("Not a topic document.");
        }
    }
}
