package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.uuid.concrete.JcrResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * MapDocument subclass that holds references to all subject keys defined in its body, computes subject definitions and enumeration definitions.
 */
public class SubjectSchemeDocument extends MapDocument {

    /**
     * Cache of the subject definitions built by getSubjectDefinitionMap(); it stays null until the
     * first call and is null again after a failed parse, so the next call tries again.
     */
    protected Map<String, SubjectDef> subjectDefMap;

    public SubjectSchemeDocument(InputStream inputStream, DomParser parser) throws ParserConfigurationException, SAXException, IOException {
        super(inputStream, parser);
    }

    public SubjectSchemeDocument(JcrResource res, Session session) throws Exception {
        super(res,session);
    }

    public SubjectSchemeDocument(Node fileNode) throws RepositoryException, SAXException, IOException, ParserConfigurationException, DitaException {
        super(fileNode);
    }

    public SubjectSchemeDocument(String diskPath, DomParser parser) throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
        super(diskPath, parser);
    }



    /**
     * Parse and return a map of subject definitions keyed by subject key, including those of nested maps.
     * A definition with several keys is in the map once for each of its keys.
     *
     * @return the map or null in case of an error - see logs for details
     */
    public Map<String, SubjectDef> getSubjectDefinitionMap() {
        // A map built before is returned as it stands, so definitions that nested maps added into
        // it are not worked out a second time.
        if (subjectDefMap != null) {
            return subjectDefMap;
        }
        try {
            subjectDefMap = new HashMap<>();
            getSubjectDefinitionMap(subjectDefMap);
        }
        catch (XPathExpressionException | DitaException e) {
            LOG.error("Failed to parse subject definition from {}. Error: {}",docPath,e.getMessage());
            // Nulling the map on failure keeps callers from receiving a partly filled map;
            // getEnumerationDefinitions then skips enumeration work completely.
            subjectDefMap = null;
        }
        return subjectDefMap;
    }

    /**
     * Adds the subject definitions of this map and, recursively, of its nested maps to the given map.
     *
     * @param subjectDefMap map receiving the definitions
     * @param chaseMaps paths of maps already processed
     */
    protected void getSubjectDefinitionMap(Map<String,SubjectDef> subjectDefMap, HashSet<String> chaseMaps) throws XPathExpressionException, DitaException {
        // The path is recorded before the nested maps are followed, so a map that refers back to
        // itself or to an ancestor is skipped and the recursion ends.
        chaseMaps.add(docPath);
        // Only subjectdef elements that sit directly under the map or an enumerationdef are picked
        // up; deeper ones are reached through the recursion in processSubjectDefinition.
        NodeList defNodes = (NodeList)query("//*[contains(@class, 'map/map') or contains(@class, 'map/topicref subjectScheme/enumerationdef')]/*[contains(@class, 'map/topicref subjectScheme/subjectdef')]", XPathConstants.NODESET);
        for (int i = 0;i < defNodes.getLength();i++) {
            Element node = (Element)defNodes.item(i);
            processSubjectDefinition(node,null,subjectDefMap);

        }
        // process children subject maps
        List<Reference> mapRefs = getReferences(elem -> Utils.hasClass(elem, "map/topicref") && "ditamap".equals(elem.getAttribute("format")), false);
        for (Reference mapRef : mapRefs) {
            String fullPath = this.getAdjustedAbsolutePath(docPath, mapRef.getValue());
            // The bookmark is dropped so that "a.ditamap#x" and "a.ditamap" count as the same map
            // in chaseMaps.
            fullPath = PathUtils.getURLWithoutBookmark(fullPath);
            if (chaseMaps.contains(fullPath)) {
                continue;
            }
            SubjectSchemeDocument subjectSchemeDoc = null;
            try {
                // repository
                if (this.source == 100) {
                    // Source 100 loads the nested map from the repository session and 200 loads it
                    // from disk; for any other source value the nested map is skipped quietly.
                    subjectSchemeDoc = new SubjectSchemeDocument(this.fileNode.getSession().getNode(fullPath));
                }
                // disk
                else if (this.source == 200) {
                    subjectSchemeDoc = new SubjectSchemeDocument(fullPath, parser);
                }
            }
            catch (RepositoryException | SAXException | IOException | ParserConfigurationException ex) {
                // A nested map that cannot be loaded is logged and skipped, and the definitions
                // gathered up to here are kept.
                LOG.error("Failed to process nested map {} for subject scheme computation. Error: {}", fullPath, ex.getMessage());
            }
            if (subjectSchemeDoc != null) {
                subjectSchemeDoc.getSubjectDefinitionMap(subjectDefMap, chaseMaps);
            }
        }
    }

    protected void getSubjectDefinitionMap(Map<String,SubjectDef> subjectDefMap) throws XPathExpressionException, DitaException {
        getSubjectDefinitionMap(subjectDefMap, new HashSet<>());
    }


    /**
     * Definitions that have keys replace any placeholder already stored under those keys, while a
     * keyref with no definition yet creates an empty placeholder so that children can attach to it
     * before the real definition is found.
     */
    protected static void processSubjectDefinition(Element node, SubjectDef parent, Map<String,SubjectDef> subjectDefMap) {
        String keyDef = node.getAttribute("keys"), keyRef = node.getAttribute("keyref"), navTitle = node.getAttribute("navtitle");
        String[] keys = MiscUtils.split(keyDef," ");
        SubjectDef subjectDef = null;
        // With no usable keys the element only points at a definition through its keyref; if both
        // are blank, subjectDef stays null and the element and its children are ignored.
        if (StringUtils.isBlank(keyDef) || keys == null) {
            if (!StringUtils.isBlank(keyRef)) {
                subjectDef = subjectDefMap.get(keyRef);
                if (subjectDef == null) {
                    subjectDef = new SubjectDef();
                    subjectDefMap.put(keyRef,subjectDef);
                }
            }
        }
        else {
            subjectDef = new SubjectDef(navTitle);
            subjectDef.addValues(Arrays.asList(keys));
            List<SubjectDef> dummies = findDefinitions(subjectDefMap,keys);
            if (!dummies.isEmpty()) {
                // definitions already stored under these keys are replaced by this one, which takes over their children
                for (SubjectDef dummy : dummies) {
                    // Every parent that holds the placeholder as a child is relinked to the new
                    // definition, so the hierarchy built earlier survives the replacement.
                    Iterator it = subjectDefMap.entrySet().iterator();
                    while (it.hasNext()) {
                        SubjectDef obj = ((Map.Entry<String,SubjectDef>)it.next()).getValue();
                        if (obj.getChildren().contains(dummy)) {
                            obj.getChildren().remove(dummy);
                            obj.addChild(subjectDef);
                        }
                    }
                    subjectDef.addChildren(dummy.getChildren());
                }
            }

            // Each key is mapped to the same instance; for example keys="a b" gives two entries
            // that point at one SubjectDef.
            for (String key : keys) {
                subjectDefMap.put(key,subjectDef);
            }
        }
        if (subjectDef == null) {
            return;
        }
        // create hierarchy if necessary
        if (parent != null) {
            // The same definition can get children from several elements, because a keyref element
            // adds its subdefinitions to the existing definition.
            parent.addChild(subjectDef);
        }

        NodeList children = node.getChildNodes();
        for (int i = 0;i < children.getLength();i++) {
            if (children.item(i) instanceof Element) {
                Element child = (Element)children.item(i);
                if (Utils.hasClass(child,"subjectScheme/subjectdef")) {
                    processSubjectDefinition(child, subjectDef, subjectDefMap);
                }
                else if (Utils.hasClass(child,"map/topicmeta")) {
                    TopicRefMeta meta = new TopicRefMeta(child);
                    if (!StringUtils.isBlank(meta.navTitle)) {
                        // a navtitle in the topicmeta overrides the @navtitle attribute
                        subjectDef.setTitle(meta.navTitle);
                    }
                }
            }
        }

    }

    /**
     * The result is cached in enumDefs. When the subject map cannot be built, or a nested map
     * fails later, null is returned.
     */
    public List<EnumerationDef> getEnumerationDefinitions() throws XPathExpressionException {
        if (enumDefs != null) {
            return enumDefs;
        }
        if (subjectDefMap == null) {
            getSubjectDefinitionMap();
        }
        if (subjectDefMap != null) {
            LinkedList<String> mapQueue = new LinkedList<>();
            // get top-level enumeration definitions
            rebuildBaseEnumerationDefinitions(this);

            // put nested maps on queue for later processing
            List<Reference> mapRefs = getReferences(elem -> Utils.hasClass(elem, "map/topicref") && "ditamap".equals(elem.getAttribute("format")), false);
            mapRefs.forEach(mapRef -> {
                String fullPath = getAdjustedAbsolutePath(this.docPath, mapRef.getValue());
                fullPath = PathUtils.getURLWithoutBookmark(fullPath);
                mapQueue.offer(fullPath);
            });
            addNestedEnumerationDefinitions(mapQueue);
        }
        return enumDefs;
    }

    protected static void rebuildBaseEnumerationDefinitions(SubjectSchemeDocument document) throws XPathExpressionException {
        // Existing enumeration definitions of this document are thrown away and rebuilt from its
        // own DOM.
        document.enumDefs = new ArrayList<>();
        NodeList enumDefNodeList = (NodeList)document.query("//*[contains(@class, 'map/topicref subjectScheme/enumerationdef')]", XPathConstants.NODESET);
        for (int i = 0;i < enumDefNodeList.getLength();i++) {
            org.w3c.dom.Node enumDefNode = enumDefNodeList.item(i);
            EnumerationDef enumDef = new EnumerationDef((Element)enumDefNode);
            NodeList enumDefChildren = enumDefNode.getChildNodes();
            for (int j = 0;j < enumDefChildren.getLength() ;j++) {
                // Only the first child subjectdef whose keyref resolves in the map is bound; later
                // ones are ignored, and with no match the EnumerationDef has no subject
                // definition.
                if (enumDefChildren.item(j) instanceof Element && Utils.hasClass((Element)enumDefChildren.item(j),"subjectScheme/subjectdef")) {
                    Element subjectDefEl = (Element)enumDefChildren.item(j);
                    String keyRef = subjectDefEl.getAttribute("keyref");
                    if (keyRef != null && document.subjectDefMap.get(keyRef) != null) {
                        enumDef.setSubjectDef(document.subjectDefMap.get(keyRef));
                        break;
                    }
                }
            }
            document.enumDefs.add(enumDef);
        }
    }

    /**
     * walks down the subject maps and adds any enumeration definitions found; on error the enumeration definitions are reset to null
     * @param mapQueue paths of the maps still to be processed
     */
    protected void addNestedEnumerationDefinitions(LinkedList<String> mapQueue) {
        // The queue is walked breadth first; chasedMaps stops a map that is referenced more than
        // once, or in a cycle, from being processed again.
        HashSet<String> chasedMaps = new HashSet<>();
        chasedMaps.add(this.docPath);
        while (!mapQueue.isEmpty()) {
            String mapPath = mapQueue.poll();
            SubjectSchemeDocument subjectSchemeDoc = null;
            if (!chasedMaps.add(mapPath)) {
                continue;
            }
            try {
                // repository
                if (this.source == 100) {
                    subjectSchemeDoc = new SubjectSchemeDocument(this.fileNode.getSession().getNode(mapPath));
                }
                // disk
                else if (this.source == 200) {
                    subjectSchemeDoc = new SubjectSchemeDocument(mapPath, parser);
                }
                if (subjectSchemeDoc != null) {
                    // we inherit the subject definitions from the superior map
                    subjectSchemeDoc.subjectDefMap = this.subjectDefMap;
                    rebuildBaseEnumerationDefinitions(subjectSchemeDoc);
                    // After an earlier failure has set enumDefs to null, the later maps are still
                    // walked, but their enumerations are no longer collected.
                    if (this.enumDefs != null) {
                        this.enumDefs.addAll(subjectSchemeDoc.enumDefs);
                    }
                }
            }
            catch (RepositoryException | SAXException | IOException | ParserConfigurationException | XPathExpressionException | DitaException ex) {
                LOG.error("Failed to process nested map {} for subject scheme computation. Error: {}", mapPath, ex.getMessage());
                this.enumDefs = null;
            }
            if (subjectSchemeDoc == null) {
                continue;
            }
            // add on child maps
            List<Reference> mapRefs = subjectSchemeDoc.getReferences(elem -> Utils.hasClass(elem, "map/topicref") && "ditamap".equals(elem.getAttribute("format")), false);
            mapRefs.forEach(mapRef -> {
                // Relative references are resolved against the nested map's own path, not against
                // the root document.
                String fullPath = getAdjustedAbsolutePath(mapPath, mapRef.getValue());
                fullPath = PathUtils.getURLWithoutBookmark(fullPath);
                if (!chasedMaps.contains(fullPath)) {
                    mapQueue.offer(fullPath);
                }
            });
        }
    }



    /**
     * Find the values in the map keyed by any of the passed in key values
     * @param map map of subject definitions
     * @param keys keys to look up
     * @return the definitions found, empty if nothing found
     */
    private static List<SubjectDef> findDefinitions(Map<String,SubjectDef> map, String[] keys) {
        // The lookup scans every entry of the map, so its cost grows with the map size rather than
        // with the number of keys; a definition stored under two matching keys appears twice in
        // the result.
        List<SubjectDef> retList = new ArrayList<>();
        List<String> keyList = Arrays.asList(keys);
        map.forEach((k,v) -> {
            if (keyList.contains(k)) {
                retList.add(v);
            }
        });
        return retList;
    }
}
