package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;

/**
 * Parses the file into a DOM through the document converter, which turns its references into
 * uuids, and collects the links the document makes. A file that cannot be parsed gets its error
 * recorded by a closing save and the rest of the chain is not run.
 */
public class CORParsing extends CORDefaultPostProcess {

    /** Linking elements: references, keys, and object data. */
    static final String LINK_QUERY = "//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]";

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        try {
            pojo.doc = pojo.ddc.stream2doc(pojo.path, pojo.reader.read());
        } catch (Exception e) {
            log.warn("Error: Unable to parse {}", pojo.path, e);
            // Only the message is recorded; the stack trace goes to the log above.
            pojo.errors = "Parsing failed due to: " + e.getMessage();
            new CORSave().execute(pojo);
            return;
        }
        DOMReferenceCollector collector = new DOMReferenceCollector();
        new DOMQueryTraverser(LINK_QUERY).traverse(pojo.doc, pojo.path, collector);
        // Links are collected from the converted DOM, so later steps see references as the
        // converter rewrote them.
        pojo.forwardRefs = collector.getRefs();
        super.execute(pojo);
    }
}
