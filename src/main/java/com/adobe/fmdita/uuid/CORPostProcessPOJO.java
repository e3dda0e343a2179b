package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.DefaultDualMapDataStore;
import com.adobe.fmdita.uuid.concrete.DefaultUuidRetriever;
import com.adobe.fmdita.uuid.concrete.DitaDocumentConverterFactory;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.RandomUuidGenerator;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Document;

/**
 * The context that the post-processing chain (the COR steps of uuid.concrete) passes from step to
 * step for one asset: what is being processed, the tools to do it and what the steps found.
 */
public class CORPostProcessPOJO {

    /** What started the processing: 0 the creation of the asset, 1 a modification. */
    public int source;
    /** Path of the asset. */
    public String path;
    /** The uuid of the asset; null until known (the uuid generation step fills it). */
    public Reference uuid;
    public Session session;
    public ResourceResolver resolver;
    /** Serializes the asset for search; when there is none, search serialization is skipped. */
    public DITASearchSerializer serializer;

    /** Number of steps run so far; recorded by the save step. */
    public int stage = 0;
    /** Errors found while processing, blank when there are none. */
    public String errors;

    /** The two-way path/uuid store. */
    public DualMapDataStore mds;
    /**
     * Looks up the uuid that the path already has in mds.
     */
    public UuidRetriever uuidRetriever;
    /**
     * Used only when the path has no uuid yet.
     */
    public UuidGenerator uuidGenerator;

    /** Reads and writes the asset's binary. */
    public InputStreamReader reader;
    /**
     * What is written only reaches the node on commit().
     */
    public InputStreamWriter writer;
    /** Parses and serializes the asset, converting its references. */
    public DitaDocumentConverter ddc;
    /** The parsed document, once parsed. */
    public Document doc;
    /** The links the document makes, once collected. */
    public List<DitaLink> forwardRefs = new ArrayList<>();
    /**
     * One XPath per context, since XPath objects are not thread-safe and each run works on its own
     * context.
     */
    public XPath xPathQuery = XPathFactory.newInstance().newXPath();

    /**
     * @param source     0 for a created asset, 1 for a modified one
     * @param path       path of the asset, which must exist
     * @param uuid       the uuid the asset is to have, or null to find or generate one
     * @param session    session to work in
     * @param resolver   resolver of the session (may be null)
     * @param serializer search serializer; null takes the registered one
     */
    public CORPostProcessPOJO(int source, String path, Reference uuid, Session session,
            ResourceResolver resolver, DITASearchSerializer serializer) throws RepositoryException {
        this.source = source;
        this.path = path;
        this.uuid = uuid;
        this.session = session;
        this.resolver = resolver;
        // Null takes the highest-ranked registered serializer. When none is registered the field
        // stays null and the search step is skipped.
        this.serializer = serializer != null ? serializer
                : OSGIServiceUtil.getService(CORPostProcessPOJO.class, DITASearchSerializer.class);

        // The store and the retriever both work in the same session as the rest of the chain.
        mds = DefaultDualMapDataStore.getInstance(session);
        uuidRetriever = DefaultUuidRetriever.getInstance(mds);
        uuidGenerator = new RandomUuidGenerator();

        // getNode throws PathNotFoundException when the path does not exist, so no context is ever
        // built for a missing asset.
        Node node = session.getNode(path);
        reader = new JcrInputStreamReader(node);
        writer = new JcrInputStreamWriter(node);
        // As in ResourceFactory: references are turned into uuids (stored when new) in UUID mode,
        // and left as they are otherwise.
        ddc = DitaDocumentConverterFactory.getInstance(ResourceFactory.getThreadLocalCache(),
                UuidConverter.getinstanceAndStore(session), session);
        // The uuid converter is created first in either mode; outside UUID mode only the converter
        // set on ddc is replaced.
        if (!Environment.isUUID()) {
            ddc.setConverter(new DefaultConverter());
        }
    }
}
