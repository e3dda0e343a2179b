/*
 * Updates the parent-map index entries for a given set of map UUIDs on the nodes reached by a
 * breadth-first traversal from a resource. A reference is first converted to a path and the
 * traverser starts there. A ParentMapsIndexVisitor carrying the operation and the injected reader
 * is then applied during the traversal. Both public operations log failures rather than throwing.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.traversers.NodeBFSTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.visitors.ParentMapsIndexVisitor;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        immediate = true
)
@Service(ParentMapsIndexWriter.class)
@Properties({ @Property(name = "service.description", value = {"Service to write parent maps field which is indexed and used for searches."}),
        @Property(name="service.vendor",value="Adobe") })
public class ParentMapsIndexWriter {

    // Handed to each visitor built in getParentMapsIndexVisitor; null while unbound.
    @Reference
    private ParentMapsIndexReader parentMapsIndexReader;
    
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    // Static handle set on activation; getInstance returns null before that.
    private static ParentMapsIndexWriter instance = null;

    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        instance = this;
    }

    public static ParentMapsIndexWriter getInstance() {
        return instance;
    }

    // A single ADD pass from the resource's path. Any error, an unresolvable reference included,
    // is logged at error level, and whatever the pass already wrote stays.
    public void addParentMaps(com.adobe.fmdita.uuid.Reference reference, Set<String> parentMaps, Session session) {
        try {
            String path = getPath(reference, session);
            Traverser traverser = new NodeBFSTraverser(path, session, false);
            ParentMapsIndexVisitor visitor = getParentMapsIndexVisitor(parentMaps, ParentMapsIndexVisitor.Operation.ADD);
            traverser.traverse(visitor);
        } catch (Exception e) {
            log.error("Exception while writing indices for parent maps", e);
        }
    }

    // Runs a REMOVE pass and then an ADD_IF_PRESENT pass with the same traverser. The order
    // matters, since the second pass sees the state left by the removal. If the first pass throws,
    // the second never runs.
    public void checkAndRemoveParentMaps(com.adobe.fmdita.uuid.Reference reference, Set<String> parentMaps, Session session) {
        try {
            String path = getPath(reference, session);
            Traverser traverser = new NodeBFSTraverser(path, session, false);
            ParentMapsIndexVisitor removeVisitor = getParentMapsIndexVisitor(parentMaps, ParentMapsIndexVisitor.Operation.REMOVE);
            traverser.traverse(removeVisitor);

            // Second pass over the same nodes with ADD_IF_PRESENT after the removal
            ParentMapsIndexVisitor addBackEdgesVisitor = getParentMapsIndexVisitor(parentMaps, ParentMapsIndexVisitor.Operation.ADD_IF_PRESENT);
            traverser.traverse(addBackEdgesVisitor);
        } catch (Exception e) {
            log.error("Exception while removing indices for parent maps", e);
        }
    }

    // Converts any reference kind to a path reference. A null conversion becomes an exception
    // naming the resource path and reference class, which both public callers catch and log.
    @VisibleForTesting
    String getPath(com.adobe.fmdita.uuid.Reference reference, Session session) throws Exception {
        PathConverter pc = PathConverter.getinstance(session);
        com.adobe.fmdita.uuid.Reference pathReference = reference.accept(pc);
        if (pathReference == null) {
            throw new Exception("Unable to get path for given reference: " + reference.getResourcePath() +
                    " and ref type: " + reference.getClass().getSimpleName());
        }
        return pathReference.getResourcePath();
    }

    // Builds a fresh visitor on every call, so the two passes in checkAndRemoveParentMaps never
    // share a visitor instance.
    @VisibleForTesting
    ParentMapsIndexVisitor getParentMapsIndexVisitor(Set<String> parentMapUuids, ParentMapsIndexVisitor.Operation
            operation) {
        return new ParentMapsIndexVisitor(parentMapUuids, operation, parentMapsIndexReader);
    }

    /**
     * Sets the {@link ParentMapsIndexReader} implementation to use.
     *
     * @param parentMapsIndexReader the new implementation to be used.
     */
    protected void bindParentMapsIndexReader(ParentMapsIndexReader parentMapsIndexReader) {
        this.parentMapsIndexReader = parentMapsIndexReader;
    }

    /**
     * Unbinds the current {@link ParentMapsIndexReader}. If the reader to unbind does not match the current one it is
     * ignored.
     *
     * @param parentMapsIndexReader the implementation to unbind.
     */
    protected void unbindParentMapsIndexReader(ParentMapsIndexReader parentMapsIndexReader) {
        if(this.parentMapsIndexReader == parentMapsIndexReader) {
            this.parentMapsIndexReader = null;
        }
    }
}
