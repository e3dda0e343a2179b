package com.adobe.fmdita.versioncontext;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.DependencyParser;
import com.day.cq.dam.api.Asset;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks the references of the start nodes and picks one version of every asset reached: by the
 * direct context for the start nodes and the maps they include (map dependents, recursively), by
 * the indirect context for everything else. The result has the shape of
 * DependencyParser.bfsTraversalWithVersions, but each asset lists only its picked version.
 */
public class TraversalVersionbyContext {

    private static final Logger log = LoggerFactory.getLogger(TraversalVersionbyContext.class);

    private final List<Node> nodeList;
    private final LinkedHashMap directContext;
    private final LinkedHashMap indirectContext;

    public TraversalVersionbyContext(List<Node> nodeList, LinkedHashMap directContext, LinkedHashMap indirectContext) {
        this.nodeList = nodeList;
        this.directContext = directContext;
        this.indirectContext = indirectContext;
    }

    /**
     * Path of each asset reached to its item data (title, kind, versions, versionHeirarchy,
     * coPath). An asset without a version gets a first one when autoCreateVersion is set; an asset
     * for which no version can be picked fails the traversal with a VersionException.
     */
    public Map<String, Object> traverse(ResourceResolver resolver, boolean autoCreateVersion) throws Exception {
        Map<String, Object> versionData = new HashMap<>();
        // No start nodes: an empty result, without touching the repository.
        if (nodeList.isEmpty()) {
            return versionData;
        }
        // The first node alone gives the session, the source path of both contexts and the parser.
        Node rootNode = nodeList.get(0);
        Session session = rootNode.getSession();
        String sourcePath = rootNode.getPath();
        VersionContextManager direct = new VersionContextManager(directContext, sourcePath, session);
        VersionContextManager indirect = new VersionContextManager(indirectContext, sourcePath, session);
        DependencyParser parser = new DependencyParser(rootNode);

        Queue<String> directQueue = new ArrayDeque<>();
        Queue<String> indirectQueue = new ArrayDeque<>();
        for (Node node : nodeList) {
            directQueue.add(node.getPath());
        }
        Set<String> visited = new HashSet<>();
        // Every direct item is done before the first indirect one, so an asset reached both ways
        // is picked by the direct context.
        while (!directQueue.isEmpty() || !indirectQueue.isEmpty()) {
            boolean isDirect = !directQueue.isEmpty();
            String path = isDirect ? directQueue.remove() : indirectQueue.remove();
            // Folders, missing paths and repeats are dropped silently and never appear in the
            // result.
            if (visited.contains(path) || !session.nodeExists(path) || !session.getNode(path).isNodeType("dam:Asset")) {
                continue;
            }
            // Marked only once accepted; a path can sit in both queues, and the first taken wins.
            visited.add(path);
            VersionContextManager context = isDirect ? direct : indirect;

            // A failed creation is only logged; the asset then fails below when it still has no
            // version.
            if (autoCreateVersion && !hasVersion(path, session)) {
                try {
                    resolver.getResource(path).adaptTo(Asset.class).createRevision("", "");
                } catch (Exception e) {
                    log.info("Error: Could not auto create version for {} due to  ", path, e);
                }
            }
            BaselineRef bref = hasVersion(path, session) ? context.select(path) : null;
            // One unpickable asset aborts the whole traversal; nothing collected so far is
            // returned.
            if (bref == null) {
                log.warn("No version could be picked for {}", path);
                throw new VersionException("No version could be picked for " + path);
            }
            log.debug("version {} picked for {}", bref.activeVersion, path);

            // Only the picked version's data is kept under the path.
            Map<String, Object> itemData = (Map<String, Object>) parser
                    .getPartialVersionData(bref.activeVersion, path, session).get(path);
            Map<String, Object> version = (Map<String, Object>) ((Map<String, Object>) itemData.get("versions"))
                    .get(bref.activeVersion);
            // Flags the version when the context picks automatically.
            if (context.isPickAutomatically()) {
                version.put(VersionContextManager.PICK_AUTOMATICALLY, Boolean.TRUE);
            }
            versionData.put(path, itemData);

            List<String> mapDependents = (List<String>) version.get("mapdependents");
            for (String ref : (List<String>) version.get("refs")) {
                // From a direct item only map dependents stay direct; other refs, and everything
                // reached from an indirect item, go indirect.
                if (isDirect && mapDependents.contains(ref)) {
                    directQueue.add(ref);
                } else {
                    indirectQueue.add(ref);
                }
            }
            // Dependents already among refs are queued twice; the visited check drops the repeat.
            for (String ref : mapDependents) {
                (isDirect ? directQueue : indirectQueue).add(ref);
            }
        }
        return versionData;
    }

    // A history holding only jcr:rootVersion has no real version yet.
    private boolean hasVersion(String path, Session session) throws Exception {
        // No history property: the node is not versionable or has none yet.
        if (!session.getNode(path).hasProperty("jcr:versionHistory")) {
            return false;
        }
        VersionManager vm = session.getWorkspace().getVersionManager();
        // Versions are scanned only until one besides the root version is found.
        VersionIterator versions = vm.getVersionHistory(path).getAllVersions();
        while (versions.hasNext()) {
            if (!"jcr:rootVersion".equals(versions.nextVersion().getName())) {
                return true;
            }
        }
        return false;
    }
}
