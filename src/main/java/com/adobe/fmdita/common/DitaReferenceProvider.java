/*
 * Finds the repository nodes that a DITA document references and resolves each value against a
 * base node. A shared profile cache and ReferenceList live on the instance and are reused by every
 * call. The two-argument constructor supplies a key space, handed to the reference adapter, and an
 * exclude map of repository paths to leave out. getReferences also records the references against
 * the base path in the ReferenceList that getReferenceList exposes. getReltableReferences does the
 * same resolution for relationship-table topic references.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.adapters.ReferenceKeySpaceAdapter;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.profiles.ProfileCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DitaReferenceProvider {

    protected Map<String, String> keySpace;
    /**
     * Keyed by repository path; only the keys matter, the Boolean values are never read here.
     */
    protected Map<String, Boolean> excludeMap;
    protected ProfileCache cache;

    /**
     * Uses the runtime class, so subclasses log under their own names.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    private ReferenceList referenceList;
    /**
     * Overwritten by each call to getReltableReferences.
     */
    private List<Reference> reltableReferences;

    public DitaReferenceProvider() {
        this.keySpace = null;
        this.cache = new ProfileCache();
        this.referenceList = new ReferenceList();
        this.reltableReferences = new ArrayList<Reference>();
    }

    public DitaReferenceProvider(Map<String, String> keySpace, Map<String, Boolean> excludeMap) {
        this.keySpace = keySpace;
        this.excludeMap = excludeMap;
        this.cache = new ProfileCache();
        this.referenceList = new ReferenceList();
        this.reltableReferences = new ArrayList<Reference>();
    }

        /**
         * Relative values are resolved against pathBase rather than sourceDoc, which lets a caller
         * parse one node while resolving as if it sat at another path.
         */
        public List<Node> getReferences(Session session, Node sourceDoc, Node pathBase, Predicate<Element>filterPredicate) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        List<Node> resolvedNodeList = new ArrayList<Node>();
        if (sourceDoc == null) {
            log.warn("Unable to fetch references as the node is null");
            throw new RepositoryException("Unable to fetch references as the node is null");
        }

        // The file-type check uses pathBase's extension, so a non-DITA base path gives an empty
        // list without parsing sourceDoc at all.
        if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(pathBase.getPath()))) {
            log.debug("No need to parse references for a non dita assets with path {}", pathBase.getPath());
            return resolvedNodeList;
        }

        DitaDoc document;

        // Parse failures of the listed kinds are logged at debug level and give an empty list
        // rather than an exception.
        try {
            document = new DitaDoc(sourceDoc, pathBase, cache);
        } catch (RepositoryException|ParserConfigurationException|SAXException|IOException|IllegalArgumentException|DitaException e) {
            log.debug("getReferences",e);
            return resolvedNodeList;
        }


        ReferenceKeySpaceAdapter refAdapter = new ReferenceKeySpaceAdapter(keySpace);
        List<Reference> references = refAdapter.adapt(document.getReferences(filterPredicate, false));
        // Records the adapted references against pathBase in the instance's ReferenceList before
        // any path is resolved.
        referenceList.populateTargetLists(references, pathBase);

        references.forEach(reference -> {
            String value = reference.getValue();
            // Strips the fragment: "t.dita#sec" has "#" at index 6, so "t.dita" is resolved; a
            // value without "#" is used whole.
            int hashIndex = value.indexOf("#");
            int partition = (hashIndex < 0) ? value.length() : hashIndex;
            try {
                Node resolvedNode = null;

                // Only plain references and key references marked resolved are followed; an
                // unresolved key reference adds nothing.
                if (!reference.isKeyBased() || reference.isResolved()) {
                    value = value.substring(0, partition);
                    resolvedNode = PathUtils.resolveRelativePath(pathBase, value);
                }

                if (resolvedNode != null) {
                    addResolvedNode(resolvedNode, resolvedNodeList);
                }

            } catch (Exception ex) {
                // Errors are caught per reference, so one bad path does not stop the rest of the
                // list.
                log.debug("Could not resolve relative path {}. Exception {}", value, ex);
                log.warn("Could not resolve relative path {}. Exception {}", value, ex.getMessage());
            }
        });
        return resolvedNodeList;
    }


    /**
     * Parses the document at pathBase without the profile cache or the extension check, and
     * resolves each relationship-table reference against that same node; the exclude map still
     * applies.
     */
    public List<Node> getReltableReferences (Session session, String pathBase) throws Exception{

        DitaDoc ditadoc = new DitaDoc(session.getNode(pathBase));
        reltableReferences = ditadoc.getAllRelTableTopicRefs();
        List<Node> resolvedNodeList = new ArrayList<Node>();


            reltableReferences.forEach(reference -> {
                String value = reference.getValue();
                int hashIndex = value.indexOf("#");
                int partition = (hashIndex < 0) ? value.length() : hashIndex;
                try {
                    Node resolvedNode = null;

                    if (!reference.isKeyBased() || reference.isResolved()) {
                        // Same fragment stripping as getReferences: everything from the first "#"
                        // on is dropped.
                        value = value.substring(0, partition);
                        resolvedNode = PathUtils.resolveRelativePath(session.getNode(pathBase), value);
                    }

                    if (resolvedNode != null) {
                        addResolvedNode(resolvedNode, resolvedNodeList);
                    }

                } catch (Exception ex) {
                    log.debug("Could not resolve relative path {}. Exception {}", value, ex);
                    log.info("Could not resolve relative path {}. Exception {}", value, ex.getMessage());
                }
            });


        return resolvedNodeList;
    }

    /**
     * Uses the document as its own path base.
     */
    public List<Node> getReferences(Session session, Node sourceDoc,Predicate<Element>filterPredicate) throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        return getReferences(session, sourceDoc, sourceDoc,filterPredicate);
    }

    private void addResolvedNode(Node resolvedNode, List<Node> refList) throws RepositoryException {
        if(resolvedNode != null) {
            // Exclusion is an exact path match against the map's keys; a null map excludes
            // nothing.
            if(excludeMap != null && excludeMap.containsKey(resolvedNode.getPath()))
                return;

            refList.add(resolvedNode);
        }
    }

    public ReferenceList getReferenceList() {
        return referenceList;
    }

}
