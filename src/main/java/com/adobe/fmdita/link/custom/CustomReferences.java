package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ReferenceCache;
import com.adobe.fmdita.uuid.concrete.UuidConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files that the working copy of a DITA file refers to, read from the reference cache that
 * post-processing keeps (/var/dxml/btree/uuid-references).
 */
public abstract class CustomReferences {

    private static final Logger LOG = LoggerFactory.getLogger(CustomReferences.class);

    protected final String path;
    protected final Session session;

    protected CustomReferences(String path, Session session) {
        this.path = path;
        this.session = session;
    }

    /**
     * The referenced files, each once, in document order.
     */
    public abstract List<Reference> getReferences();

    /**
     * The href, conref, conrefend and data targets of the forward links that pass the filter, each
     * resource once; links within the file itself and to external resources are left out. Empty
     * when the file has no cached links.
     */
    protected List<Reference> getForwardReferences(Predicate<DitaLink> filter) {
        try {
            // When the path does not resolve, the path itself stands for the file below.
            Reference self = ReferenceFactory.getInstance().getReference(null, path)
                    .accept(UuidConverter.getinstance(session));
            JcrResource resource = new JcrResource(path, self == null ? null : self.getResourcePath());
            resource.setRds(new ReferenceCache(session));
            String selfPath = self == null ? path : self.getResourcePath();
            // Keyed by resource path and kept in insertion order, so each target appears once, in
            // the order its first link was met.
            Map<String, Reference> targets = new LinkedHashMap<>();
            for (DitaLink link : resource.getForwardReferences()) {
                if (!filter.test(link)) {
                    continue;
                }
                for (Reference target : new Reference[] {link.href, link.conref, link.conrefend, link.data}) {
                    // Targets without a resource path are left out, and so are links back to the
                    // file itself, compared by resolved path.
                    if (target != null && target.getResourcePath() != null
                            && !target.getResourcePath().equals(selfPath)) {
                        targets.putIfAbsent(target.getResourcePath(), target);
                    }
                }
            }
            return new ArrayList<>(targets.values());
        } catch (Exception e) {
            LOG.warn("Unable to read the references of {}", path, e);
            return Collections.emptyList();
        }
    }
}
