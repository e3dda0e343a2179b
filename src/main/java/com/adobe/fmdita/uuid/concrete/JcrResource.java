package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;

import java.io.InputStream;
import java.util.List;

import javax.jcr.version.Version;

import org.w3c.dom.Document;

/**
 * A file of the repository as ResourceFactory hands it out: its content is read through the
 * reader document converter (references turned into paths) and written through the writer one
 * (references turned into uuids), after which the post-processing chain of a modification runs
 * on it.
 */
public class JcrResource {

    private final String path;
    private final String uuid;

    private ReferenceDataStore rds;
    private CORPostProcessPOJO pojo;
    private DitaDocumentConverter ddc_reader;
    private DitaDocumentConverter ddc_writer;
    private InputStreamReader reader;
    private InputStreamWriter writer;
    /** First step of the chain run after a write; null runs none. */
    private COR<CORPostProcessPOJO> chain;

    /**
     * @param path path of the file
     * @param uuid its uuid, or null when it has none
     */
    public JcrResource(String path, String uuid) {
        this.path = path;
        this.uuid = uuid;
        // a modification: reparse, reset the metadata and references, rewrite, reindex, record
        COR<CORPostProcessPOJO> start = new CORParsing();
        // setNextCOR returns its argument, so this links the steps in order; parsing must come
        // first, as later steps read the document and links it fills.
        start.setNextCOR(new CORDitaMetadata()).setNextCOR(new CORReferenceCache())
                .setNextCOR(new CORSerialization()).setNextCOR(new CORSerializeSearch())
                .setNextCOR(new CORSave());
        // setChain can replace this chain, or null it to write without post-processing.
        this.chain = start;
    }

    public String getPath() {
        return path;
    }

    /**
     * The content, with its references converted by the reader converter.
     */
    public InputStream readResourceAsStream() throws Exception {
        // reader and ddc_reader have no defaults; they must be set before any read.
        return ddc_reader.stream2stream(path, reader.read());
    }

    /**
     * The content parsed, with its references converted by the reader converter.
     */
    public Document readResourceAsDoc() throws Exception {
        return ddc_reader.stream2doc(path, reader.read());
    }

    /**
     * The content of the given version of the file, with its references converted by the reader
     * converter.
     */
    public InputStream readVersionAsStream(Version version) throws Exception {
        // The version's content is converted against the file's current path.
        return ddc_reader.stream2stream(path, new JcrInputStreamReader(version.getFrozenNode()).read());
    }

    /**
     * Replaces the content: a DITA file goes through the writer converter and then through the
     * post-processing chain (when it has a post-processing context); any other file is written as
     * it is.
     */
    public void writeStreamToResource(InputStream is) throws Exception {
        // Without a writer converter the stream is written unchanged, as for non-DITA files.
        writer.write(ddc_writer == null ? is : ddc_writer.stream2stream(path, is));
        // The timestamp is stamped only after the new data is in place.
        writer.commit();
        if (pojo != null && chain != null) {
            // The chain parses what pojo.reader returns, not the stream written above.
            new CORChain(pojo, chain).execute();
        }
    }

    /**
     * The links the file makes, from the reference store.
     */
    public List<DitaLink> getForwardReferences() throws Exception {
        return rds.getForwardReferences(getReference());
    }

    /**
     * The links made to the file, from the reference store.
     */
    public List<DitaLink> getBackwardReferences() throws Exception {
        return rds.getBackwardReferences(getReference());
    }

    private Reference getReference() {
        // Without a uuid the file is looked up in the store by its path.
        return uuid == null ? new PathReference(path) : new UuidReference(uuid);
    }

    public DitaDocumentConverter getDdc_reader() {
        return ddc_reader;
    }

    public void setRds(ReferenceDataStore rds) {
        this.rds = rds;
    }

    public void setPojo(CORPostProcessPOJO pojo) {
        this.pojo = pojo;
    }

    public void setDdc_reader(DitaDocumentConverter ddc_reader) {
        this.ddc_reader = ddc_reader;
    }

    public void setDdc_writer(DitaDocumentConverter ddc_writer) {
        this.ddc_writer = ddc_writer;
    }

    public void setReader(InputStreamReader reader) {
        this.reader = reader;
    }

    public void setWriter(InputStreamWriter writer) {
        this.writer = writer;
    }

    public void setChain(COR<CORPostProcessPOJO> chain) {
        this.chain = chain;
    }
}
