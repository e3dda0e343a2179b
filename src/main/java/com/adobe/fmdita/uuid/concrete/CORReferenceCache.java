package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Event;
import com.adobe.fmdita.common.Event.EventType;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.DitaLinks;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceDataStore;

import java.util.Iterator;
import java.util.List;

/**
 * Caches the links of the document under its uuid: the new forward links replace the old ones,
 * and each link added or dropped since the last run is added to or removed from the backward
 * links of its target.
 */
public class CORReferenceCache extends CORDefaultPostProcess {

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        ReferenceDataStore rds = new ReferenceCache(pojo.session);
        Reference source = pojo.uuid;
        DitaLinks links = getLinks(rds, source);

        List<Event> events = ReferenceCacheUtils.getInstance()
                .generateEvents(links.forwardRefs, pojo.forwardRefs, source);
        for (Event event : events) {
            DitaLinks targetLinks = getLinks(rds, event.target);
            if (event.type == EventType.ADDED) {
                targetLinks.backwardRefs.add(event.ditaLink);
            } else {
                remove(targetLinks.backwardRefs, event.ditaLink);
            }
            // Written after each event, so a later event on the same target reads the updated
            // links.
            rds.setReferences(event.target, targetLinks);
        }

        // re-read: the document may be among the targets of its own events
        links = getLinks(rds, source);
        // Forward links are replaced wholesale; the backward links of the document stay as cached.
        links.forwardRefs = pojo.forwardRefs;
        rds.setReferences(source, links);
        super.execute(pojo);
    }

    /**
     * The cached links of a resource; empty ones when nothing is cached for it yet.
     */
    private DitaLinks getLinks(ReferenceDataStore rds, Reference ref) {
        try {
            return rds.getReferences(ref);
        } catch (Exception e) {
            // Any failed read counts as nothing cached.
            return new DitaLinks();
        }
    }

    private static void remove(List<DitaLink> links, DitaLink link) {
        Iterator<DitaLink> iter = links.iterator();
        while (iter.hasNext()) {
            if (iter.next().isEqual(link)) {
                iter.remove();
                // Only the first equal link goes, so a link cached twice needs two removal events.
                return;
            }
        }
    }
}
