/*
 * Keeps the parent-map index in step with an asset's outgoing links. processParentMaps resolves
 * the asset to its uuid form and moves any parent maps held in the BTree onto the asset's
 * jcr:content node. It then compares the links stored on the previous run with the current forward
 * links. Each added or removed target is passed to the index writer with the source's parent maps
 * plus the source itself, and only after that is the new link list stored and the session saved.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Event;
import com.adobe.fmdita.common.Event.EventType;
import com.adobe.fmdita.dita.replace.ParentMapsIndexReader;
import com.adobe.fmdita.dita.replace.ParentMapsIndexWriter;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true)
@Service(ParentMapsPostProcessService.class)
@Properties({
        @Property(name = "service.description", value = "Service to manage parent maps index for uuid."),
        @Property(name = "service.vendor", value = "Adobe")
})
public class ParentMapsPostProcessService {

    // Null until the component is activated, so getInstance returns null before then.
    private static ParentMapsPostProcessService instance = null;

    @Reference
    private ReferenceCacheUtils referenceCacheUtils;

    @Reference
    private ParentMapsIndexReader parentMapsIndexReader;

    @Reference
    private ParentMapsIndexWriter parentMapsIndexWriter;

    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        instance = this;
    }

    public static ParentMapsPostProcessService getInstance() {
        return instance;
    }

    public void processParentMaps(String assetPath, Session session) throws Exception {
        ParentMapsIndexedReferenceCache parentMapsIndexedReferenceCache = new ParentMapsIndexedReferenceCache();
        Node jcrContentNode = session.getNode(assetPath).getNode("jcr:content"); //get the jcr:content node of the asset
        // The asset path is built with no source and then converted to its uuid reference; that
        // reference's resource path is the key for every BTree read and write below.
        com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, assetPath);
        UuidConverter uuidConverter = UuidConverter.getinstance(session);
        com.adobe.fmdita.uuid.Reference uuid = reference.accept(uuidConverter);
        updateParentMaps(jcrContentNode, session, uuid);

        ReferenceCache rds = new ReferenceCache(session);
        List<DitaLink> newRefLinks = rds.getForwardReferences(uuid);
        List<DitaLink> oldRefLinks;
        // Any failure to read the previously stored list is treated as having no earlier links, so
        // every current link produces an ADDED event.
        try {
            oldRefLinks = parentMapsIndexedReferenceCache.getReferences(uuid, session);

        } catch (Exception e) {
            oldRefLinks = new ArrayList<>();
        }
        // generateEvents diffs its own copies, so newRefLinks is stored unchanged afterwards.
        List<Event> events = referenceCacheUtils.generateEvents(oldRefLinks, newRefLinks, uuid);
        // Events are applied before the new list is stored; if processing throws, the new list is
        // never stored and this method does not save, so the next run diffs against the same old
        // list.
        processEvents(events, uuid, session);
        parentMapsIndexedReferenceCache.setReferences(uuid, newRefLinks, session);
        session.save();
    }

    // Any exception while moving the values is caught and ignored, so processing continues with
    // the link diff.
    private void updateParentMaps(Node jcrContentNode, Session session, com.adobe.fmdita.uuid.Reference uuid) {
        try {
            javax.jcr.Property parentMapsProperty = ReferenceManagement.getParentMapsPropertyFromBTree(uuid.getResourcePath(), session);
            //If script runs again. Ensure that the value being read is not empty due to previous run of btree run
            if (parentMapsProperty != null && parentMapsProperty.getValues().length > 0) {
                jcrContentNode.setProperty("guidesParentMaps", parentMapsProperty.getValues());
                //set the value for guidesparentmaps to empty so that btree only stores guidesparentmaps if present and is always empty by default
                parentMapsProperty.setValue(new Value[]{});
            }
        } catch (Exception ex) {
        }
    }

    // For each event, the source's parent references are read from the index and the source path
    // is added. For example, if the index lists P as a parent of source S, the target of an ADDED
    // event gains parents P and S, and any other event type asks the writer to check and remove
    // them.
    private void processEvents(List<Event> events, com.adobe.fmdita.uuid.Reference source, Session session) {
        for (Event event : events) {
            com.adobe.fmdita.uuid.Reference targetRef = event.target;
            Set<String> parentRefs = parentMapsIndexReader.getParentReferences(source, session);
            parentRefs.add(source.getResourcePath());
            if (event.type == EventType.ADDED) {
                parentMapsIndexWriter.addParentMaps(targetRef, parentRefs, session);
            } else {
                parentMapsIndexWriter.checkAndRemoveParentMaps(targetRef, parentRefs, session);
            }
        }
    }

    protected void bindReferenceCacheUtils(final ReferenceCacheUtils referenceCacheUtils) {
        this.referenceCacheUtils = referenceCacheUtils;
    }

    // Clears the field only when the departing service is the one bound, so a late unbind of a
    // replaced service leaves the newer binding intact.
    protected void unbindReferenceCacheUtils(final ReferenceCacheUtils referenceCacheUtils) {
        if (this.referenceCacheUtils == referenceCacheUtils) {
            this.referenceCacheUtils = null;
        }
    }

    protected void bindParentMapsIndexReader(final ParentMapsIndexReader parentMapsIndexReader) {
        this.parentMapsIndexReader = parentMapsIndexReader;
    }

    protected void unbindParentMapsIndexReader(final ParentMapsIndexReader parentMapsIndexReader) {
        if (this.parentMapsIndexReader == parentMapsIndexReader) {
            this.parentMapsIndexReader = null;
        }
    }

    protected void bindParentMapsIndexWriter(final ParentMapsIndexWriter parentMapsIndexWriter) {
        this.parentMapsIndexWriter = parentMapsIndexWriter;
    }

    protected void unbindParentMapsIndexWriter(final ParentMapsIndexWriter parentMapsIndexWriter) {
        if (this.parentMapsIndexWriter == parentMapsIndexWriter) {
            this.parentMapsIndexWriter = null;
        }
    }
}
