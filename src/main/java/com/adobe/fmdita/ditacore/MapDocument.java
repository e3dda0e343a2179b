package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.uuid.concrete.JcrResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A DITA map: a DitaDoc that also works out the key space of the map and its submaps.
 */
public class MapDocument extends DitaDoc {

    /** enumeration definitions of a subject scheme map, filled by SubjectSchemeDocument */
    protected List<EnumerationDef> enumDefs;

    public MapDocument(Node node) throws RepositoryException, SAXException, IOException, ParserConfigurationException, DitaException {
        super(node);
    }

    public MapDocument(InputStream inputStream, DomParser parser) throws ParserConfigurationException, SAXException, IOException {
        super(inputStream, parser);
    }

    public MapDocument(JcrResource res, Session session) throws Exception {
        super(res, session);
    }

    public MapDocument(String diskPath, DomParser parser) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
        super(diskPath, parser);
    }

    /**
     * All references of the map, @data included.
     */
    public List<Reference> getReferences() {
        return getReferences(true);
    }

    /**
     * The key space of the map: each key name (a key defined inside a key scope also under its
     * scope-qualified name, "scope.key") with its effective definition. Definitions of this map
     * come first in document order, then those of the submaps, breadth first; the first
     * definition of a key wins. Submaps are followed for maps read from the repository or from
     * disk; a submap that cannot be read is logged and skipped.
     */
    public Map<String, Key> getKeySpace() {
        // Insertion order is the discovery order: this map's keys first, then submaps breadth
        // first. Together with putIfAbsent this makes the first definition win.
        Map<String, Key> keySpace = new LinkedHashMap<>();
        // Holds the paths of maps already queued. A map referenced twice, or a submap pointing
        // back to the root, is read only once.
        Set<String> visited = new HashSet<>();
        // maps and scopes are parallel queues. Always add to or poll both together, or the
        // prefixes pair with the wrong map.
        LinkedList<MapDocument> maps = new LinkedList<>();
        LinkedList<List<String>> scopes = new LinkedList<>();
        maps.add(this);
        // The empty prefix gives the plain, unqualified key names.
        scopes.add(Collections.singletonList(""));
        visited.add(docPath);
        while (!maps.isEmpty()) {
            MapDocument map = maps.poll();
            List<String> prefixes = scopes.poll();
            Element root = map.document.getDocumentElement();
            // The root map's own scope names its keys both plainly and qualified; a submap's root
            // scope opens a child scope, as if it sat on the reference to the submap.
            List<String> rootPrefixes = map == this ? new ArrayList<>(prefixes) : new ArrayList<>();
            rootPrefixes.addAll(scopePrefixes(root, prefixes));
            map.collectKeys(root, rootPrefixes.isEmpty() ? prefixes : rootPrefixes, keySpace, maps, scopes, visited);
        }
        return keySpace;
    }

    /**
     * Adds the key definitions of element and its descendants to keySpace and queues the submaps
     * it references.
     */
    private void collectKeys(Element element, List<String> prefixes, Map<String, Key> keySpace,
                             LinkedList<MapDocument> maps, LinkedList<List<String>> scopes, Set<String> visited) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element child = (Element) children.item(i);
            // Descendants of a scoped topicref inherit its prefixes; its siblings keep the
            // parent's.
            List<String> childPrefixes = prefixes;
            if (Utils.hasClass(child, "map/topicref")) {
                List<String> scoped = scopePrefixes(child, prefixes);
                if (!scoped.isEmpty()) {
                    childPrefixes = scoped;
                }
                String keys = child.getAttribute("keys");
                String href = getPath(child.getAttribute("href"));
                if (StringUtils.isNotBlank(keys)) {
                    // keys is split on whitespace and each name goes under every prefix. For
                    // example, keys "a b" with ["", "s."] gives "a", "s.a", "b" and "s.b".
                    for (String key : keys.trim().split("\\s+")) {
                        for (String prefix : childPrefixes) {
                            // An existing entry is never replaced. Each Key records docPath, the
                            // map that defines it, which is what relative hrefs resolve against.
                            keySpace.putIfAbsent(prefix + key, new Key(docPath, href, DomUtils.getXML(child)));
                        }
                    }
                }
                // The submap is queued with this topicref's prefixes, so its keys land inside the
                // scopes open at the reference.
                if (isSubmap(child)) {
                    MapDocument submap = loadSubmap(href, visited);
                    if (submap != null) {
                        maps.add(submap);
                        scopes.add(childPrefixes);
                    }
                }
            }
            // This recurses into every child element, topicrefs included, so nested topicrefs and
            // keydefs are reached.
            collectKeys(child, childPrefixes, keySpace, maps, scopes, visited);
        }
    }

    /**
     * For an element with @keyscope, the prefixes of the scopes it opens: each of its scope names
     * under each enclosing prefix ("outer." and "inner" give "outer.inner."). Empty otherwise.
     */
    private static List<String> scopePrefixes(Element element, List<String> prefixes) {
        List<String> result = new ArrayList<>();
        String keyscope = element.getAttribute("keyscope");
        if (StringUtils.isBlank(keyscope)) {
            return result;
        }
        // Example: keyscope "s t" with prefixes ["", "a."] gives "s.", "a.s.", "t." and "a.t.".
        for (String name : keyscope.trim().split("\\s+")) {
            for (String prefix : prefixes) {
                result.add(prefix + name + ".");
            }
        }
        return result;
    }

    /**
     * A topicref to a local map (format ditamap, not peer or external scope) brings in that map.
     */
    private static boolean isSubmap(Element topicref) {
        String scope = topicref.getAttribute("scope");
        return "ditamap".equals(topicref.getAttribute("format"))
                && StringUtils.isNotBlank(topicref.getAttribute("href"))
                && !"peer".equals(scope) && !"external".equals(scope);
    }

    private MapDocument loadSubmap(String href, Set<String> visited) {
        // The fragment is dropped so references to one map with different fragments count as one
        // visit.
        String path = PathUtils.getURLWithoutBookmark(getAdjustedAbsolutePath(docPath, PathUtils.decodeIfInternal(href, getEncoding())));
        // Null when there is no resolvable path or the map is already queued; either way the
        // submap is skipped.
        if (path == null || !visited.add(path)) {
            return null;
        }
        try {
            // Source 100 reads the submap through the repository session and 200 reads it from
            // disk with the same parser. Any other source yields no submap.
            if (source == 100) {
                return new MapDocument(fileNode.getSession().getNode(path));
            } else if (source == 200) {
                return new MapDocument(path, parser);
            }
        } catch (RepositoryException | SAXException | IOException | ParserConfigurationException | DitaException | IllegalArgumentException ex) {
            LOG.warn("Failed to read submap {} of {} for its keys. Error: {}", path, docPath, ex.getMessage());
        }
        return null;
    }
}
