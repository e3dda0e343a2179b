/*
 * Collects the direct references of topic nodes, resolving key references through the key space of
 * one ditamap. The static entry point builds one parser per topic and fills two caller-supplied
 * maps keyed by topic node. Plain conref, href and data values go to the first map, and resolved
 * key targets go to the second. Each topic's lists are put into the maps only after that topic has
 * been traversed.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DirectDependencyParser {

    protected Node topicNode;
    protected Node ditamapNode;

    public static void getDirectDependencySet(List<Node> topics, Node ditamap,
                                              Session adminSession,
                                              Map<Node, List<String>> topicRefMap,
                                              Map<Node, List<String>> keyRefMap) throws Exception {

        for (Node topic : topics) {
            List<String> refList = new ArrayList<String>();
            List<String> keyRefList = new ArrayList<String>();
            // Each parser re-reads the ditamap and rebuilds its key space, so the map is parsed
            // once per topic.
            DirectDependencyParser topicDependencyParer = new DirectDependencyParser(topic,ditamap);
            topicDependencyParer.traverse(refList, keyRefList, adminSession);
            // put replaces any earlier entry, so a topic listed twice keeps the lists from its
            // last pass.
            topicRefMap.put(topic, refList);
            keyRefMap.put(topic, keyRefList);
        }
    }

    protected DirectDependencyParser(Node topicNode, Node ditamapNode) {
        this.topicNode = topicNode;
        this.ditamapNode = ditamapNode;
    }

    /**
     * Reads the references of topicNode; key references are resolved in the key space of the
     * ditamap node.
     */
    protected void traverse(List<String> refList, List<String> keyRefList, Session session) throws Exception {
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
        // Repository, parse, I/O and parser-configuration failures inside this block are
        // swallowed, so an unreadable map or topic leaves its lists empty and the caller's loop
        // continues.
        try {
            MapDocument mapDocument = new MapDocument(ditamapNode);
            Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
            List<Reference> references = new DitaDoc(topicNode).getReferences(true);
            for (Reference reference : references) {
                String value = reference.getValue();
                switch (reference.getType()) {
                    case CONREF:
                    case HREF:
                    case DATA:
                        refList.add(value);
                        break;
                    case KEYREF:
                    case CONKEYREF:
                        // A key reference may carry a path after the key: "k1/sec1" looks up "k1",
                        // while "k1" alone is used as is.
                        int index = value.indexOf("/");
                        String key = (index > -1) ? value.substring(0, index) : value;
                        // Keys not defined in the map are dropped silently; the list receives the
                        // key's mapped value, not the key.
                        if (keySpace.containsKey(key)) {
                            keyRefList.add(keySpace.get(key));
                        }
                        break;
                }
            }
        } catch (RepositoryException | SAXException | IOException | ParserConfigurationException e) {
        }
    }
}
