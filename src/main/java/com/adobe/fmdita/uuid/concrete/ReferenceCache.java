/*
 * Stores each resource's DitaLinks, forward and backward lists together, as one JSON string in a
 * BTree at /var/dxml/btree/uuid-references, keyed by the reference's resource path. init must
 * create the BTree nodes first. getForwardReferences and getBackwardReferences both read the full
 * record through getReferences, so a subclass that overrides getReferences also changes what both
 * accessors return.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ReferenceCache.
 *
 */
public class ReferenceCache implements ReferenceDataStore {

    protected static final Logger LOG = LoggerFactory.getLogger(ReferenceCache.class.getName());
    protected Gson gson;
    protected Session session;


    /**
     * Initializes the nodes required on /var/dxml, if they don't already exist
     *
     * @param session
     * @throws Exception
     */
    public static void init(Session session) throws Exception {
        // /var/dxml must already exist; getOrAddNode leaves existing nodes in place, so init can
        // run repeatedly.
        JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree", "nt:unstructured");
        JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "uuid-references", "nt:unstructured");
    }

    /**
     * Instantiates a new reference cache.
     *
     * @param session the session
     */
    public ReferenceCache(Session session) {
        this.session = session;
        GsonBuilder builder = new GsonBuilder();
        // Reference values inside DitaLinks are written and read through these adapters rather
        // than by Gson's field reflection.
        builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
        builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());
        gson = builder.create();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences(Reference ref, DitaLinks links) throws Exception {
        BTree btree = BTree.getInstance("/var/dxml/btree/uuid-references", session);
        String path = ref.getResourcePath();
        // A null path, as returned for external references, means nothing is stored.
        if (path == null) {
            return;
        }
        btree.addProperty(path, session.getValueFactory().createValue(gson.toJson(links)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DitaLinks getReferences(Reference ref) throws Exception {
        BTree btree = BTree.getInstance("/var/dxml/btree/uuid-references", session);
        String path = ref.getResourcePath();
        Property prop = btree.getProperty(path);
        // The whole record is rebuilt, so one read yields both the forward and backward lists.
        return gson.fromJson(prop.getString(), DitaLinks.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DitaLink> getForwardReferences(Reference ref) throws Exception {
        DitaLinks links = getReferences(ref);
        return links.forwardRefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DitaLink> getBackwardReferences(Reference ref) throws Exception {
        DitaLinks links = getReferences(ref);
        return links.backwardRefs;
    }

}
