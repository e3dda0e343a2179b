/*
 * Stores version link data for each resource as JSON strings in a BTree at
 * /var/dxml/btree/version-references, keyed by the reference's resource path. init creates the
 * container nodes under an existing /var/dxml. setReferences serializes a VersionDitaLinks object
 * with Gson, and getReferences parses it back. getForwardReferences takes the forward references
 * of one named entry. Reads fall back to an empty VersionDitaLinks when anything fails.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version reference cache. Variant of {@link ReferenceCache} that stores version
 * references in a BTree under /var/dxml/btree/version-references.
 */
public class VersionReferenceCache {
	
    protected static final Logger LOG = LoggerFactory.getLogger(VersionReferenceCache.class.getName());
    protected Gson gson;
    protected Session session;
    
    public static void init(Session session) throws Exception {
        Node varDxml = session.getNode("/var/dxml");
        // getOrAddNode reuses existing nodes, so init can run more than once; it throws if
        // /var/dxml is missing.
        Node btree = JcrUtils.getOrAddNode(varDxml, "btree", "nt:unstructured");
        JcrUtils.getOrAddNode(btree, "version-references", "nt:unstructured");
    }

    public VersionReferenceCache(Session session) {
        this.session = session;
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
        builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());
        this.gson = builder.create();
    }

    /**
     * This method sets version references for a ref.
     * 
     * @param ref
     * @param link
     * @throws RepositoryException
     */
    public void setReferences(Reference ref, VersionDitaLinks link)
            throws RepositoryException {
        BTree btree = BTree.getInstance("/var/dxml/btree/version-references",
                session);
        String path = ref.getResourcePath();
        // A reference without a resource path is skipped and nothing is stored.
        if (null == path) {
            return;
        }
        btree.addProperty(path, session.getValueFactory().createValue(
                gson.toJson(link)));

    }

    public VersionDitaLinks getReferences(Reference ref) {
        VersionDitaLinks links = new VersionDitaLinks();
        try {
            BTree btree = BTree.getInstance("/var/dxml/btree/version-references", session);
            String path = ref.getResourcePath();
            Property prop = btree.getProperty(path);
            // A missing property or unparsable JSON throws here; the error is logged and the empty
            // VersionDitaLinks created above is returned.
            links = gson.fromJson(prop.getString(),VersionDitaLinks.class);
        } catch (Exception e) {
            LOG.warn("Error: Unable to find btree prop for ref {} ", ref, e);
        }
        return links;
    }

    public List<DitaLink> getForwardReferences(Reference ref, String name)
            throws Exception {
        VersionDitaLinks links = getReferences(ref);
        // An unknown name yields a new empty list rather than null.
        if (links.map.containsKey(name)) {
            VersionDitaLink link = links.map.get(name);
            return link.forwardRefs;
        }
        return new ArrayList<DitaLink>();
    }
}
