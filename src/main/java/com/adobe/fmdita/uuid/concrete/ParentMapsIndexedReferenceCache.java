/*
 * Persists, per resource path, the JSON list of DITA links last recorded for parent-map indexing,
 * in a BTree under /var/dxml/btree/parent-maps-indexed-references. init must have created the
 * BTree nodes before either accessor runs. setReferences writes the list as one JSON string, and
 * getReferences parses it back into DitaLink objects using the same Gson setup.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;

public class ParentMapsIndexedReferenceCache {

    private final Gson gson;

    /**
     * Creates btree and its two children only when absent, so repeated calls are harmless;
     * /var/dxml itself must already exist or getNode throws.
     */
    public static void init(Session session) throws Exception {
        //Create the required BTree to store the serialized indexed values
        JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "btree", "nt:unstructured");
        JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "parent-maps", "nt:unstructured");
        JcrUtils.getOrAddNode(session.getNode("/var/dxml/btree"), "parent-maps-indexed-references", "nt:unstructured");
    }

    public ParentMapsIndexedReferenceCache() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Reference.class, new BooleanSerializer());
        builder.registerTypeAdapter(Reference.class, new BooleanDeserializer());
        gson = builder.create();
    }

    public void setReferences(Reference ref, List<DitaLink> links, Session session) throws Exception {
        BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps-indexed-references", session);
        String path = ref.getResourcePath();
        // External references resolve to a null path, so nothing is stored for them and no error
        // is raised.
        if(path == null) {
            return;
        }
        btree.addProperty(path, session.getValueFactory().createValue(gson.toJson(links)));
    }

    public List<DitaLink> getReferences(Reference ref, Session session) throws Exception {
        BTree btree = BTree.getInstance("/var/dxml/btree/parent-maps-indexed-references", session);
        String path = ref.getResourcePath();
        Property prop = btree.getProperty(path);
        // A TypeToken keeps the generic element type, so Gson builds DitaLink objects rather than
        // plain maps.
        Type listType = new TypeToken<List<DitaLink>>(){}.getType();
        return gson.fromJson(prop.getString(), listType);
    }
}
