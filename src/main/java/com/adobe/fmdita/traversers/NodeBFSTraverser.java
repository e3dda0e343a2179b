/*
 * Runs a breadth-first walk from rootPath over the forward references that LinkManager resolves
 * for each node, visiting each reachable path once. Paths are marked visited when they are queued,
 * so a target linked from several topics, or a link cycle, is queued only once. The visitor sees
 * every queued path before its existence is checked, so missing targets are visited but not
 * expanded. One ProfileCache serves the whole walk.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.visitors.Visitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <P>NodeBFSTraverser</P> implements the Traverser interface.
 * The traverser takes the root path of the topic/map and session as input.
 *
 */
public class NodeBFSTraverser implements Traverser {
    private static final Logger logger = LoggerFactory.getLogger(NodeBFSTraverser.class);

    public final String rootPath;
    public final Session session;
    /**
     * Passed unchanged to LinkManager for every node in the walk.
     */
    private final boolean noPeerLink;

    public NodeBFSTraverser(String rootPath, Session session, boolean noPeerLink) {
        this.rootPath = rootPath;
        this.session = session;
        this.noPeerLink = noPeerLink;
    }

    /**
     * Turns a raw link into an absolute path resolved against the linking node's path. It returns
     * null for a link PathUtils rejects or when any step throws, and the caller then drops that
     * link.
     */
    private String fixPath(String childPath, String sourcePath) {
        try {
            childPath = PathUtils.getNonEmptyURLWithoutBookmark(childPath, sourcePath);
            if (!PathUtils.checkIfValidAEMURI(childPath, sourcePath)) {
                return null;
            }
            childPath = PathUtils.getAbsolutePath(sourcePath, childPath);
            return childPath;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * This function traverses the node structure and performs an action 'v' on the node
     * 
     * @param v
     *            - the node visitor which performs an action on the visited node
     * @throws Exception
     */
    @Override
    public void traverse(Visitor v) throws Exception {
        LinkedList<String> queue = new LinkedList<String>();
        Set<String> visited = new HashSet<String>();
        ProfileCache cache = new ProfileCache();
        queue.add(rootPath);
        // Marking the root up front stops a link back to it from queuing it again.
        visited.add(rootPath);
        while (!queue.isEmpty()) {
            String currentPath = queue.poll();
            // The visit comes first, so a path whose node does not exist is still passed to the
            // visitor.
            v.visit(currentPath, this.session);
            try {
                if (!this.session.nodeExists(currentPath)) {
                    continue;
                }
            } 
            catch (RepositoryException e) {
                logger.warn("Error: Exception while traversing path {} ", currentPath, e);
                continue;
            }

            Node currentNode = this.session.getNode(currentPath);
            Set<String> children = LinkManager.getResolvedForwardRefs(currentNode, new HashMap<>(), cache, noPeerLink);
            if (children != null) {
                for (String _childPath : children) {
                    String childPath = fixPath(_childPath, currentPath);
                    // The duplicate check uses the path after fixPath resolves it, so two
                    // differently written links to one target add it only once.
                    if (childPath != null && !visited.contains(childPath)) {
                        visited.add(childPath);
                        queue.add(childPath);
                    }
                }
            }
        }
    }
}
