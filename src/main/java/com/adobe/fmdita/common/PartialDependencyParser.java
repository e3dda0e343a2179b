/*
 * Gathers the extra dependencies of a batch of topic nodes by running one parser per topic through
 * the inherited bfsTraversal with the admin session. All parsers share one exclusion map keyed by
 * node path. The map is filled with each topic's results before the next topic runs, and it is
 * handed to the reference provider. That provider also gets a key space built from the map node
 * given to every parser.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.exception.DitaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PartialDependencyParser extends DependencyParser {

    // ditamapnode is used to build the key space
    protected Node ditamapNode;

    // excludeMap will contain dependencies which doesn't have to be included again
    protected Map<String, Boolean> excludeMap;

    public PartialDependencyParser(Node topicNode, Node ditamapNode, Map<String, Boolean> excludeMap) {
        super(topicNode);
        this.ditamapNode = ditamapNode;
        this.excludeMap = excludeMap;
    }

    /**
     * Returns a list of extra dependencies required for ditatopic nodes
     */
    public static List<Node> getPartialDependencySet(List<Node> topics, Node ditamap, Session adminSession)
            throws Exception {
        // One map serves the whole batch, and each parser holds this same instance, so later
        // topics see the paths found for earlier ones.
        Map<String, Boolean> excludeMap = new HashMap<String, Boolean>();
        List<Node> dependencyList = new ArrayList<Node>();
        for (Node topic : topics) {
            PartialDependencyParser topicDependencyParer = new PartialDependencyParser(topic, ditamap, excludeMap);
            List<Node> topicDependencies = topicDependencyParer.bfsTraversal(adminSession);
            for (Node n : topicDependencies) {
                excludeMap.put(n.getPath(), true);
                dependencyList.add(n);
            }
        }
        return dependencyList;
    }

    @Override
    protected DitaReferenceProvider getReferenceProvider(Session adminSession) {
        Map<String, String> keySpace = null;
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
        try {
            // Any parse or repository failure here leaves keySpace null, and the provider is still
            // built with it.
            MapDocument mapDocument = new MapDocument(ditamapNode);
            keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
        } catch (RepositoryException | SAXException | IOException | ParserConfigurationException | DitaException e) {
            // Key space stays null
        }
        return new DitaReferenceProvider(keySpace, excludeMap);
    }
}
