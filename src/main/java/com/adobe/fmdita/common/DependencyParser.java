/*
 * Walks the reference graph of DITA content stored in a JCR repository breadth-first, starting
 * from one root node. Each walk uses the same pattern: a list that grows while an index moves
 * along it serves as the queue, and a visited set keyed by path stops cycles and repeats. One walk
 * follows resolved forward links and can report each link to a visitor. A second follows a named
 * baseline, reading references from pinned versions and recording who refers to whom. A third
 * collects per-version metadata (frozen path, date, labels, references, map dependents) for every
 * asset it reaches, while helpers build the same metadata for a single item, compute baseline
 * where-used lists and automatic versions, and classify and title items.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.enums.BaselineVersionDataKeys;
import com.adobe.fmdita.baselines.utils.WorkingCopySelectorUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.ReferenceList;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.uuid.Reference;
import com.day.cq.dam.api.Asset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Each instance is tied to one root node, where every traversal starts, and optionally to one job
 * whose cancellation is checked during the baseline methods.
 */
public class DependencyParser {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Starts empty and is replaced by the reference provider's list when bfsTraversalUsingBaseline
     * runs; getReferenceList returns whichever list is current.
     */
    private ReferenceList referenceList;
    protected Node rootNode;
    /**
     * Passed to Job.cancelIfRequired at each step of the baseline methods; it stays null when the
     * one-argument constructor is used.
     */
    protected Job job;
    /**
     * Created by both constructors and recreated by getReferenceProvider if it has been set to
     * null.
     */
    private DitaReferenceProvider refprovider;
    /**
     * Supplies the working-copy references and map dependants used by
     * getPartialVersionData(String, Session).
     */
    private WorkingCopySelectorUtils workingCopySelectorUtils;

    public DependencyParser(final Node rootNode){
        this.rootNode = rootNode;
        referenceList = new ReferenceList();
        refprovider = new DitaReferenceProvider();
        workingCopySelectorUtils = new WorkingCopySelectorUtils();
    }

    public DependencyParser(final Node rootNode,Job job){
        this(rootNode);
        this.job=job;
        refprovider = new DitaReferenceProvider();
        workingCopySelectorUtils = new WorkingCopySelectorUtils();
    }

    /**
     * Replaces the helper that the working-copy variant of getPartialVersionData uses for its
     * lookups.
     */
    public void setWorkingCopySelectorUtils(WorkingCopySelectorUtils workingCopySelectorUtils) {
        this.workingCopySelectorUtils = workingCopySelectorUtils;
    }

    /**
     * Returns the shared provider and creates one only if the field is null; the session argument
     * does not affect the result.
     */
    protected DitaReferenceProvider getReferenceProvider(Session adminSession) {
        if (refprovider == null) {
            refprovider = new DitaReferenceProvider();
        }
        return refprovider;
    }

	/**
	 * Forward-link walk with no visitor and no filter, so it returns every existing repository
	 * node reachable through resolved forward links.
	 */
	public List<Node> bfsTraversal(final Session adminSession) throws Exception {
		return bfsTraversal(adminSession, null, null);
	}

    /**
     * Returns every node reached from the root, in hash-map order rather than visit order. A node
     * is marked visited when it is dequeued, so it can be queued more than once but is expanded
     * only once. The visitor is told about each resolved link before the filter and the web-URL
     * check run, so it also hears of links that are never followed. A node with no forward links
     * is reported once with a null target, and the filter can only stop a link from being
     * followed.
     */
    public List<Node> bfsTraversal(final Session adminSession, NodeVisitor nodeVisitor, NodeFilter nodeFilter)
            throws Exception {
        List<Node> queue = new ArrayList<Node>();
        HashMap<String, Node> visited = new HashMap<String, Node>();
        // One profile cache is shared by every LinkManager call in this walk.
        ProfileCache cache = new ProfileCache();
        queue.add(rootNode);
        // queue.size() is read again on each pass, so nodes appended inside the loop are processed
        // in first-in, first-out order.
        for (int i = 0; i < queue.size(); i++) {
            Node currNode = queue.get(i);
			if (!visited.containsKey(currNode.getPath())) {
                visited.put(currNode.getPath(), currNode);

                // Forward links can be relative paths, absolute repository paths or URLs; they are
                // normalised below before use.
                Set<String> siblings = LinkManager.getResolvedForwardRefs(currNode, new HashMap(), cache, false);
				if (CollectionUtils.isEmpty(siblings)) {
					if (nodeVisitor != null) {
						nodeVisitor.visit(adminSession, currNode.getPath(), null);
					}
				}
				if (!CollectionUtils.isEmpty(siblings)) {
					for (String sibling : siblings) {
						try {
							// Relative links are resolved against the current node's path, while
							// absolute paths and URLs pass through unchanged.
							if (!PathUtils.isAbsolutePath(sibling) && !PathUtils.isAbsoluteURL(sibling)) {
								sibling = PathUtils.getAbsolutePath(currNode.getPath(), sibling);
							}

							// A link whose resolution yields null is skipped before the visitor is
							// notified.
							if (sibling == null) {
								continue;
							}

							if (nodeVisitor != null) {
								nodeVisitor.visit(adminSession, currNode.getPath(), sibling);
							}

							if (nodeFilter != null && !nodeFilter.filter(adminSession, sibling)) {
								continue;
							}

							// Web URLs reach the visitor but are never looked up in the
							// repository.
							if (PathUtils.isWebUrl(sibling)) {
								continue;
							}

							// Links to paths with no node are dropped silently, so only existing
							// nodes enter the queue.
							if (adminSession.nodeExists(sibling)) {
								Node siblingNode = adminSession.getNode(sibling);
								if (!visited.containsKey(sibling)) {
									queue.add(siblingNode);
								}
							}
						} catch (RepositoryException e) {
							// A RepositoryException for one link is logged and the walk moves on
							// to the next link, so one bad link does not end the traversal.
							log.error("Malformed URL, continuing to next url", e);
						}
					}
				}
			}
		}

		return new ArrayList<Node>(visited.values());
	}

    /**
     * Using this method for bfs traversal using baseline versions.
     * The versioned path of a node is used when the baseline pins a
     * version for it, otherwise the current node is traversed.
     *
     * @param baselineName  : baseline name from which you want to traverse from
     * @param referrerMap   : input param to keep track of base map files referring your dependants
     *
     * @return : Map of similar to referrerMap earlier, dependant path as key and its versioned path
     *           as value
     *
     * @throws RepositoryException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     *
     */
    public HashMap<String,String> bfsTraversalUsingBaseline(String baselineName, HashMap<String,String> referrerMap)
                                                            throws RepositoryException,
                                                                   ParserConfigurationException,
                                                                   SAXException, IOException {
        // The baseline is read from jcr:content/metadata/baselines/<name> below the root map; if
        // that node is missing, getNode throws PathNotFoundException.
        Session session = rootNode.getSession();
        String ditaMapRepoPath = rootNode.getPath();
        Node baselineNode = session.getNode(ditaMapRepoPath +"/jcr:content/metadata/baselines/" + baselineName);
        Baseline baseline = Baseline.getFromNode(baselineNode, session);
        // modifyBaseline refreshes where-used lists and resolves automatic versions before any
        // pinning is read here.
        List<BaselineRef> modifiedRefs = modifyBaseline(baseline, session);

        // Maps a working-copy path to the path the baseline selected, and only for refs not
        // following "Latest"; after setAutoVersion that path can be a frozen version node.
        HashMap<String, String> refVersions = new HashMap<String, String>();
        for (BaselineRef blRef : modifiedRefs) {
            Job.cancelIfRequired(job);
            if (!blRef.activeVersion.equals("Latest")) {
                refVersions.put(blRef.coPath, blRef.path);
            }
        }
        List<Node> resList = new ArrayList<Node>();
        // visited is a list, so each membership check takes time linear in the number of nodes
        // already seen.
        List<String> visited = new ArrayList<String>();
        HashMap<String,String> output = new HashMap<String,String>();

        DitaReferenceProvider refProvider = getReferenceProvider(session);
        referenceList = refProvider.getReferenceList();
        resList.add(rootNode);

        for(int i=0; i<resList.size(); i++) {
            Job.cancelIfRequired(job);
            Node currNode = resList.get(i);
            String currNodePath = currNode.getPath();

            if (!visited.contains(currNodePath)) {
                visited.add(currNodePath);

                List<Node> siblings;

                // For a pinned node, references are read from the versioned node at the baseline
                // path, with the working copy passed as context, and output maps the working-copy
                // path to that versioned path. Otherwise the working copy is read and mapped to
                // itself.
                if (refVersions.containsKey(currNodePath)) {
                    output.put(currNodePath, refVersions.get(currNodePath));
                    // The element filter keeps elements whose scope is neither peer nor external;
                    // DOM getAttribute returns an empty string for an absent attribute, so
                    // elements without a scope are kept.
                    siblings = refProvider.getReferences(session, session.getNode(refVersions.get(currNodePath)),
                                                         currNode,
                                                         e -> !(e.getAttribute("scope").equals("peer") || e.getAttribute("scope").equals("external")));
                } else {
                    output.put(currNodePath, currNodePath);
                    siblings = refProvider.getReferences(session, currNode, e-> !(e.getAttribute("scope").equals("peer")
                                                                             || e.getAttribute("scope").equals("external")));
                }

                if (siblings != null) {
                    for (int j = 0; j < siblings.size(); j++) {
                        Node sibling = siblings.get(j);
                        // Only references not yet visited are queued and recorded in referrerMap,
                        // so a node that is reached again after its visit gets no further referrer
                        // entry.
                        if (!visited.contains(sibling.getPath())) {
                            resList.add(sibling);
                            String refFile = sibling.getPath();
                            // Values are referrer paths joined by semicolons, so "/a.ditamap"
                            // followed by "/b.ditamap" gives "/a.ditamap;/b.ditamap". The repeat
                            // check is substring containment on the joined string.
                            if (referrerMap.containsKey(refFile)) {
                                String dependentOf = referrerMap.get(refFile);
                                if (!dependentOf.contains(currNodePath)) {
                                    dependentOf = dependentOf.concat(";");
                                    dependentOf = dependentOf.concat(currNodePath);
                                    referrerMap.put(refFile, dependentOf);
                                }
                            } else {
                                referrerMap.put(refFile, currNodePath);
                            }
                        }
                    }
                }
            }
        }
        // output holds one entry for every node reached, whether pinned or not.
        return output;
    }

	/**
	 * Records version data for every dam:Asset reached from the root, keyed by working-copy path.
	 * Children are taken from every version of each asset, so the walk covers the union of
	 * references across all versions, not only the latest. With autoCreateVersion true, an asset
	 * with no version history, or whose base version is still the root version, gets a revision
	 * first so that it has a real version to report. Non-asset nodes are dequeued but neither
	 * recorded nor expanded.
	 */
	public Map<String, Object> bfsTraversalWithVersions(ResourceResolver resolver, Boolean autoCreateVersion) throws Exception {
        List<Node> resList = new ArrayList<Node>();
        HashMap<String, Node> visited = new HashMap<String, Node>();

        Map<String, Object> versionData = new HashMap<String, Object>();
        Session session = rootNode.getSession();
        String rootDitaMapPath=rootNode.getPath();
        VersionManager vm = session.getWorkspace().getVersionManager();

        DitaReferenceProvider refProvider = getReferenceProvider(session);
        resList.add(rootNode);
        for (int i = 0; i < resList.size(); i++) {
            Node currNode = resList.get(i);
            
            String currNodePath = currNode.getPath();
            // The visited mark is applied only to assets, and only assets are expanded.
            if (!visited.containsKey(currNodePath) && currNode.isNodeType("dam:Asset")) {
                visited.put(currNodePath, currNode);

                Map<String, Object> itemData = new HashMap<String, Object>();
                Map<String, Object> versions = new HashMap<String, Object>();
                List<String> versionHeirarchy = new ArrayList<String>();
                
                // A failure to create a version is logged, and the asset is then processed with
                // whatever history exists.
                if (!session.getNode(currNodePath).hasProperty("jcr:versionHistory") && autoCreateVersion) {
                	try {
                		Asset asset = resolver.getResource(currNodePath).adaptTo(Asset.class);
                		asset.createRevision("", "");
                	} catch(Exception e) {
                		log.info("Error: Could not auto create version for {} due to  ", currNodePath, e);
                	}
                }
                
                if(session.getNode(currNodePath).hasProperty("jcr:versionHistory")) {
                	// A base version named jcr:rootVersion means no real version has been checked
                	// in yet.
                	if (vm.getBaseVersion(currNodePath).getName().equals("jcr:rootVersion") && autoCreateVersion) {
                		try {
                			Asset asset = resolver.getResource(currNodePath).adaptTo(Asset.class);
                			asset.createRevision("", "");
                		} catch(Exception e) {
                        	log.info("Error: Could not auto create version for {} due to  ", currNodePath, e);
                        }
                	}
                	
                    VersionHistory vHistory = vm.getVersionHistory(currNodePath);
                    VersionIterator vIterator = vHistory.getAllVersions();

                    while (vIterator.hasNext()) {
                        Version currentVersion = vIterator.nextVersion();
                        String versionName = currentVersion.getName();
                        // Labels are sorted so that the reported order does not depend on the
                        // repository's order.
                        String[] labels = vHistory.getVersionLabels(currentVersion);
                        Arrays.sort(labels);
                        List<String> versionLabels = Arrays.asList(labels);
                        
                        // The root version carries no content and is skipped, so it never appears
                        // in versions or versionHeirarchy.
                        if ("jcr:rootVersion".equals(versionName)) {
                            continue;
                        }
                        
                        Node versionNode = currentVersion.getFrozenNode();
                        String versionNodePath = versionNode.getPath();

                        Calendar versionCalendar = currentVersion.getCreated();
                        Date versionDate = versionCalendar.getTime();
                        
                        List<String> versionRefs = new ArrayList<String>();
                        List<String> mapDependents = new ArrayList<String>();
                        List<Node> siblings = new ArrayList<Node>() ;
                        List<Node> mapdependents = new ArrayList<Node>();

                        // References come first from the stored post-processing data for this
                        // version; if that throws, they are parsed from the frozen node with no
                        // element filter.
                        try {
                        	siblings = PostProcessVersion.getReferences(currentVersion, session.getNode(currNodePath));
                        } catch (Exception e) {
                        	siblings = refProvider.getReferences(session, versionNode, currNode,null);
                        }
                        List<Node> reltableRef = null;
                        // Only maps and bookmaps, detected by a case-sensitive suffix on the path,
                        // collect map dependents and reltable references.
                        if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
                            mapdependents = refProvider.getReferences(session, versionNode, currNode,
                                                                      e1 -> XmlGlobals.MAPDEPENDENTS_LIST.contains(e1.getTagName()));
                            // Reltable references are read from the working-copy path, not from
                            // the frozen version. They are then removed from both the dependents
                            // and the references, so reltable targets are reported as neither.
                            reltableRef = refProvider.getReltableReferences(session, currNodePath);
                            if (mapdependents != null && mapdependents.size() > 0) {
                                for (Node dependent : mapdependents) {
                                    log.debug("rootditamap path {} curremt dep path {}",rootDitaMapPath, dependent.getPath());
                                    // The root map is left out so that a map referring back to it
                                    // does not form a cycle in the reported graph.
                                    if (dependent.isNodeType("dam:Asset") && !rootDitaMapPath.equals(dependent.getPath())) {
                                        log.debug("pushing dependent.getPath() as dep {}", dependent.getPath());
                                        mapDependents.add(dependent.getPath());
                                    }else{
                                        log.debug("dependent path and root dita map path are equal prevent cycle {} {} ",dependent.getPath(),rootDitaMapPath);
                                    }
                                }
                            }
                            mapDependents = removeRelTopicRefsFromMapDep(reltableRef, mapDependents);
                        }

                        // Siblings that are assets other than the root are recorded once per
                        // version and queued if not yet visited; any other node is only logged.
                        // reltableRef is null for non-maps, which leaves siblings unchanged.
                        if (siblings != null && siblings.size() > 0) {
                            List<Node> siblingsNew= new ArrayList<Node>();
                            siblings=removeRelTopicRefsFromSiblings(reltableRef,siblings);
                            for (int j = 0; j < siblings.size(); j++) {
                                Node sibling = siblings.get(j);
                                if (sibling.isNodeType("dam:Asset") && !rootDitaMapPath.equals(sibling.getPath())) {
                                    if (!versionRefs.contains(sibling.getPath())) {
                                        versionRefs.add(sibling.getPath());
                                    }
                                    if (!visited.containsKey(sibling.getPath())) {
                                        resList.add(sibling);
                                    }
                                }else{
                                    log.debug("siblling path and root dita map path are equal prevent cycle {} {} ",sibling.getPath(),rootDitaMapPath);
                                }
                            }
                        }
                        // Each version entry holds the frozen node path, the creation time in
                        // epoch milliseconds, the deduplicated refs, the sorted labels and the map
                        // dependents.
                        Map<String, Object> version = new HashMap<String, Object>();
                        version.put("path", versionNodePath);
                        version.put("date", versionDate.getTime());
                        version.put("refs", versionRefs);
                        version.put("labels", versionLabels);
                        version.put("mapdependents",mapDependents);
                        versions.put(versionName, version);
                        
                        // versionHeirarchy keeps the iterator's order of version names, excluding
                        // the root version.
                        versionHeirarchy.add(versionName);
                    }

                } 

                // Title and kind are derived from the working-copy path and are shared by all
                // versions of the item.
                itemData.put("title", getItemName(currNodePath, session));
                itemData.put("kind", getItemType(currNodePath));
                itemData.put("versions", versions);
                itemData.put("versionHeirarchy", versionHeirarchy);
                itemData.put("coPath", currNodePath);
                // The uuid entry is added only when the environment runs in UUID mode.
                if (Environment.isUUID()) {
                    itemData.put("uuid", PostProcessVersion.getGUIDFromPath(currNodePath, null, session));
                }

                versionData.put(currNodePath, itemData);
            }
        }
        return versionData;
    }

    
    /**
     * Removes from mapDependents, in place, each path that belongs to a reltable node, and returns
     * the same list. Null entries, and a null or empty reltable list, leave it unchanged.
     * List.remove(Object) drops only the first occurrence of a path.
     */
    public  List<String> removeRelTopicRefsFromMapDep(List<Node> reltableRef,List<String> mapDependents) throws RepositoryException{
    	
    	if(reltableRef!=null  && reltableRef.size()>0){
            for(Node relnode : reltableRef) {
                if(relnode!= null && mapDependents.contains(relnode.getPath())){
                	log.debug("{} path is present in the relatable removing it ",relnode.getPath());
                    mapDependents.remove(relnode.getPath());
                }
            }
                 
        }
        return mapDependents;
    	
    }
    
    /**
     * Filters siblings in place against each reltable node in turn and returns the same list
     * instance. For each non-null reltable node, the kept nodes are gathered in a scratch list,
     * the input is cleared and refilled from it, and the scratch list is emptied for the next
     * pass. For example, siblings [a, b, c] with reltable [b] leaves [a, c]. A null or empty
     * reltable list returns the input untouched.
     */
    public List<Node> removeRelTopicRefsFromSiblings(List<Node> reltableRef,List<Node> siblings) throws RepositoryException{
    	if(reltableRef!=null  && reltableRef.size()>0){
            List<Node> siblingsNew= new ArrayList<Node>();
			for (Node relnode : reltableRef)
			{
				if (relnode != null)
				{
					for (int j = 0; j < siblings.size(); j++)
					{
						if (siblings.get(j).getPath().equals(relnode.getPath()))
						{
							log.debug("{} path is present in the relatable removing it ", relnode.getPath());
						}
						else
						{
							siblingsNew.add(siblings.get(j));
						}
					}
					siblings.clear();
					for (int j = 0; j < siblingsNew.size(); j++)
					{
						siblings.add(siblingsNew.get(j));
					}
					siblingsNew.clear();
				}
			}
        }
        return siblings;
    	
    }

    /**
     * Builds the same record shape as bfsTraversalWithVersions for one item's working copy,
     * without touching its versions. The single entry sits under the root-version key, uses the
     * node's jcr:created date, and has empty labels and an empty version hierarchy. References are
     * collected only for DITA file extensions, so other files get empty refs and dependents.
     */
    public Map<String, Object> getPartialVersionData(String currNodePath, Session session) throws Exception {
        long startTime = System.nanoTime();
        Map<String, Object> versionData = new HashMap<String, Object>();
        Map<String, Object> itemData = new HashMap<String, Object>();
        log.debug("get dependant data for path {} for its working copy", currNodePath);
        Node currentNode = session.getNode(currNodePath);
        // jcr:created must exist; otherwise getProperty throws PathNotFoundException.
        Calendar versionCalendar = currentNode.getProperty("jcr:created").getDate();
        Date versionDate = versionCalendar.getTime();
        List<String> versionRefs = new ArrayList<String>();
        Map<String, Object> versions = new HashMap<String, Object>();
        List<String> mapdependents = new ArrayList<String>();

        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(currNodePath))) {
            List<Reference> siblings = workingCopySelectorUtils.getWorkingCopyReferences(currNodePath, session);
            // Map dependants are collected only for maps and bookmaps.
            if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
                List<Reference> mapDependents = workingCopySelectorUtils.getMapDirectDependants(currNodePath, session);
                if (mapDependents != null && mapDependents.size() > 0) {
                    for (Reference dependent : mapDependents) {
                        Node node = dependent.getNode(session);
                        // Dependants whose node does not resolve or is not a dam:Asset are logged
                        // and left out. Unlike bfsTraversalWithVersions, this method does not
                        // exclude the root map.
                        if (node != null && node.isNodeType("dam:Asset")) {
                            mapdependents.add(node.getPath());
                        } else {
                            log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",
                                     node != null ? node.getPath() : null);
                        }
                    }
                }
            }

            // The null and size checks in the loop condition end the loop at once when there are
            // no references.
            for (int j = 0; siblings != null && siblings.size() > 0 && j < siblings.size(); j++) {
                Reference dependent = siblings.get(j);
                Node node = dependent.getNode(session);
                // An asset path that is already recorded also takes the else branch and is logged
                // with the same message.
                if (node != null && node.isNodeType("dam:Asset") && !versionRefs.contains(node.getPath())) {
                    versionRefs.add(node.getPath());
                } else {
                    log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",
                             node != null ? node.getPath() : null);
                }
            }

        }
        log.debug("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath,
                  StringUtils.join(versionRefs, ","), StringUtils.join(mapdependents, ","));
        log.debug("path and date {} {} ", currNodePath, versionDate.getTime());
        Map<String, Object> version = new HashMap<String, Object>();
        version.put(BaselineVersionDataKeys.PATH.getValue(), currNodePath);
        version.put(BaselineVersionDataKeys.DATE.getValue(), versionDate.getTime());
        version.put(BaselineVersionDataKeys.REFS.getValue(), versionRefs);
        version.put(BaselineVersionDataKeys.LABELS.getValue(), new ArrayList<String>());
        version.put(BaselineVersionDataKeys.MAPDEPENDANTS.getValue(), mapdependents);
        versions.put(BaselineVersionDataKeys.JCRROOTVERSION.getValue(), version);

        itemData.put(BaselineVersionDataKeys.TITLE.getValue(), getItemName(currNodePath, session));
        itemData.put(BaselineVersionDataKeys.KIND.getValue(), getItemType(currNodePath));
        itemData.put(BaselineVersionDataKeys.VERSIONS.getValue(), versions);
        itemData.put(BaselineVersionDataKeys.VERSIONHIERARRCHY.getValue(), new ArrayList<String>());
        itemData.put(BaselineVersionDataKeys.COPATH.getValue(), currNodePath);

        versionData.put(currNodePath, itemData);
        // Elapsed time is logged in milliseconds, obtained by dividing nanoseconds by 1,000,000.
        long stopTime = System.nanoTime();
        log.debug("time take to get version data including working copy {} {}", currNodePath,
                  ((stopTime - startTime) / 1000000));
        return versionData;
    }

    /**
     * Returns version data for one named version of one item, in the shape
     * bfsTraversalWithVersions produces. Only the requested version appears under versions, but
     * versionHeirarchy still lists every non-root version of the item. vname must name an existing
     * version, because VersionHistory.getVersion throws VersionException otherwise. The root map
     * is not excluded from refs or dependents here.
     */
    public Map<String, Object> getPartialVersionData(String vname, String currNodePath, Session session) throws Exception{
    	long startTime = System.nanoTime();
    	log.debug("get dependant data for path {} and version {} ",currNodePath, vname);
        Map<String, Object> versionData=new HashMap<String, Object>();
        VersionManager vm = session.getWorkspace().getVersionManager();
        DitaReferenceProvider refProvider = getReferenceProvider(session);
        Node currNode = session.getNode(currNodePath);

        Map<String, Object> itemData = new HashMap<String, Object>();
        Map<String, Object> versions = new HashMap<String, Object>();
        List<String> versionHeirarchy = new ArrayList<String>();

        VersionHistory vHistory = vm.getVersionHistory(currNodePath);
        // The iterator is taken here but consumed only at the end, where it builds the hierarchy.
        VersionIterator vIterator = vHistory.getAllVersions();
        
        Version currentVersion = vHistory.getVersion(vname);
        String versionName = currentVersion.getName();
        String[] labels = vHistory.getVersionLabels(currentVersion);
        Arrays.sort(labels);
        List<String> versionLabels = Arrays.asList(labels);
        
        Node versionNode = currentVersion.getFrozenNode();
        String versionNodePath = versionNode.getPath();

        Calendar versionCalendar = currentVersion.getCreated();
        Date versionDate = versionCalendar.getTime();
        
        List<String> versionRefs = new ArrayList<String>();
        List<String> mapDependents = new ArrayList<String>();
        List<Node> siblings = new ArrayList<Node>() ;
        List<Node> mapdependents = new ArrayList<Node>();

        // Stored post-processing references are tried first, and the frozen node is parsed only if
        // that lookup throws.
        try {
            siblings = PostProcessVersion.getReferences(currentVersion, session.getNode(currNodePath));
        } catch (Exception e) {
            siblings = refProvider.getReferences(session, versionNode, currNode,null);
        }
        
        List<Node> reltableRef = null;
        if (currNodePath.endsWith(".ditamap") || currNodePath.endsWith(".bookmap")) {
            mapdependents = refProvider.getReferences(session, versionNode, currNode,
                                                      e1 -> XmlGlobals.MAPDEPENDENTS_LIST.contains(e1.getTagName()));
            // As in the full walk, reltable references come from the working-copy path rather than
            // the version.
            reltableRef = refProvider.getReltableReferences(session, currNodePath);
            if (mapdependents != null && mapdependents.size() > 0) {
                for (Node dependent : mapdependents) {
                    if (dependent.isNodeType("dam:Asset")) {
                        mapDependents.add(dependent.getPath());
                    } else {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",
                                 dependent.getPath());

                    }
                }
            }
            mapDependents = removeRelTopicRefsFromMapDep(reltableRef, mapDependents);
        }
        if (siblings != null && siblings.size() > 0) {
            // Reltable targets are removed before refs are built; for non-maps reltableRef is null
            // and siblings stay as they are.
            siblings=removeRelTopicRefsFromSiblings(reltableRef,siblings);
            for (int j = 0; j < siblings.size(); j++) {
                Node sibling = siblings.get(j);
                if (sibling.isNodeType("dam:Asset") && !versionRefs.contains(sibling.getPath())) {
                    versionRefs.add(sibling.getPath());
                } else {
                    // Only non-assets are logged; a repeated asset path is skipped without a
                    // message.
                    if (!sibling.isNodeType("dam:Asset")) {
                        log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",
                                 sibling.getPath());

                    }
                }
            }
        }
        
        log.debug("for path {} references are [{}]  & mapdependants are [{}]  ", currNodePath,
                  StringUtils.join(versionRefs, ","), StringUtils.join(mapDependents, ","));
        log.debug("path and date {} {} ", versionNodePath, versionDate.getTime());
        
        Map<String, Object> version = new HashMap<String, Object>();
        version.put("path", versionNodePath);
        version.put("date", versionDate.getTime());
        version.put("refs", versionRefs);
        version.put("labels", versionLabels);
        version.put("mapdependents", mapDependents);
        versions.put(versionName, version);
        
        
        // Every version except the root version is listed, not just vname, so callers can place
        // the selected version within the full history.
        while (vIterator.hasNext()) {
            Version _v = vIterator.nextVersion();
            if(_v.getName().equals("jcr:rootVersion")){
                continue;
            }
            versionHeirarchy.add(_v.getName());
        }
        itemData.put("title", getItemName(currNodePath, session));
        itemData.put("kind", getItemType(currNodePath));
        itemData.put("versions", versions);
        itemData.put("versionHeirarchy", versionHeirarchy);
        itemData.put("coPath", currNodePath);
    	
    	versionData.put(currNodePath, itemData);
    	long stopTime = System.nanoTime();
    	log.debug("time take to get version data not including working copy {} {}",currNodePath,((stopTime-startTime)/1000000));
		return versionData;
    }

	/**
	 * Classifies a path by its extension into an ItemType name, and a blank path or an
	 * unrecognised extension gives an empty string. The map, image, video and audio checks receive
	 * the path lowercased, while the topic check receives it as given. An image label is built
	 * from the uppercased extension, so "fig.png" asks ItemType.fromString for "PNG Image".
	 */
	public String getItemType(String itemNodePath) {

        if (StringUtils.isBlank(itemNodePath)) {
            return "";
        }
        if (FileUtils.isDitaMapExtension(itemNodePath.toLowerCase())) {
            return ItemType.DITAMAP.toString();
        } else if (FileUtils.isDitaTopicExtension(itemNodePath)) {
            return ItemType.DITATOPIC.toString();
        } else if (FileUtils.isImageFileExtension(itemNodePath.toLowerCase())) {
			return ItemType.fromString(FilenameUtils.getExtension(itemNodePath).toUpperCase() + " Image").toString();
        } else if(FileUtils.isVideoFileExtension(itemNodePath.toLowerCase())) {
            return ItemType.VIDEO.toString();
        } else if(FileUtils.isAudioFileExtension(itemNodePath.toLowerCase())){
        	return ItemType.AUDIO.toString();
        }else {
        	return "";
        }
      
	}

    /**
     * The title comes from the fmditaTitle property of jcr:content; when that is absent or empty,
     * the file name without its extension is used, so "/content/dam/docs/intro.dita" gives
     * "intro". A RepositoryException, including a missing jcr:content node, returns null instead
     * of a title.
     */
    private String getItemName(String itemNodePath, Session session) {
        try {
            Node itemNode = session.getNode(itemNodePath + "/" + "jcr:content");
            String rootPath = rootNode.getPath();
            String title = NodeUtils.getNodeProperty(itemNode, "fmditaTitle") != null ? NodeUtils
                    .getNodeProperty(itemNode, "fmditaTitle").getString() : "";
            if ("".equals(title)) {
                title = itemNodePath.substring(itemNodePath.lastIndexOf("/") + 1);
                title = FilenameUtils.removeExtension(title);
            }

            return title;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * Resolves a conref of the form "topic#id" to the text content of the first element whose id
     * attribute contains id, and returns an empty string when there is no "#". The part before "#"
     * is loaded as a document from the repository. The variable resolver answers every variable
     * name with the element id. Any failure, including a missing element that makes getTextContent
     * fail, gives an empty string.
     */
    private String resolveConref(String conref, Session session) {
        String title = "";
        int idx = conref.indexOf("#");
        if (idx > -1) {
            String topicName = conref.substring(0, idx);
            String elemId = conref.substring(idx + 1);
            Document doc = DomUtils.getDocumentFromRepoPath(topicName, session, false);

            try {
                XPath xPath = XPathFactory.newInstance().newXPath();
                // the element id is bound as an XPath variable, not concatenated into the expression
                xPath.setXPathVariableResolver(variableName -> elemId);
                String expression = "//*[contains(@id,$elemId)]";
                org.w3c.dom.Node node = (org.w3c.dom.Node) xPath.compile(expression).evaluate(doc, XPathConstants.NODE);
                title = node.getTextContent();
            } catch (Exception e) {
                title = "";
            }
        }
        return title;
    }

    /**
     * Resolves a "keyref,href" pair using the key space of the map at dMPath, and falls back to
     * href whenever the key cannot be used. An empty keyref, a key missing from the key space, a
     * map that failed to parse, or a resolved path with no node all return href. A keyref of
     * "key/elem" is split at the first slash. For example, "intro/s1,alt.dita", with intro mapped
     * to an existing /content/dam/intro.dita whose fmditaIds list contains s1, gives
     * "/content/dam/intro.dita#s1"; if s1 is not listed, "alt.dita" is returned.
     */
    private String resolveKeyrefHrefForElement(String refpair, Session session, String dMPath) {
        Map<String, String> keySpace = null;
        SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();
        try {
            MapDocument mapDocument = new MapDocument(session.getNode(dMPath));

            keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
        } catch (RepositoryException | SAXException | IOException | ParserConfigurationException
                | DitaException ex) {
            // A parse failure leaves keySpace null, which the key lookup below treats as a key
            // that was not found.
            log.warn("Error: Failed to parse map file {} while resolving reyrefs", dMPath, ex);
        }
        final String[] references = MiscUtils.split(refpair, ",");
        if (references.length >= 1) {
            String keyref = references[0];
            String href = references.length == 1 ? "" : references[1];
            if (keyref.length() == 0) {
                return href;
            }

            // Resolve keyrefs
            String elemid = "";
            int indexslash = keyref.indexOf("/");
            String key;
            if (indexslash != -1) {
                elemid = keyref.substring(indexslash + 1);
                key = keyref.substring(0, indexslash);
            } else {
                key = keyref;
            }
            // Resolve keys
            if (keySpace == null || !keySpace.containsKey(key)) {
                return href;
            }
            final String resolvedPath = keySpace.get(key);
            try {
                if (!session.nodeExists(resolvedPath)) {
                    return href;
                }
                if (elemid.length() == 0) {
                    return resolvedPath;
                }
                Node keyrefnode = session.getNode(resolvedPath + "/" + "jcr:content");
                String ids = NodeUtils.getNodeProperty(keyrefnode, "fmditaIds") != null ? NodeUtils
                        .getNodeProperty(keyrefnode, "fmditaIds").getString() : "";
                // fmditaIds holds a comma-separated list of ids, and an empty value gives an empty
                // list.
                List<String> idlist = ids.equals("") ? new ArrayList<String>()
                        : new ArrayList<String>(Arrays.asList(ids.split(",")));
                // When the element id is not listed and no href was given, the resolved path with
                // the fragment is still returned.
                if (!idlist.contains(elemid) && href.length() != 0) {
                    return href;

                }
                return resolvedPath + '#' + elemid;
            } catch (RepositoryException e) {
                return href;
            }
        }
        // Reached only when splitting the pair yields no parts.
        return "";
    }

    /**
     * Resolves a node's stored forward links to distinct existing repository nodes. A null link
     * set throws, which modifyBaseline uses as its signal to parse references from the node
     * instead. Fragments after "#" are removed before resolution, so "topic.dita#sec" and
     * "topic.dita" become one node. Web URLs and paths with no node are skipped, and a
     * RepositoryException for one link skips only that link.
     */
    private List<Node> getStoredRefs(Node currNode, Session session) throws Exception {
        List<Node> refs = new ArrayList<Node>();
        ProfileCache cache = new ProfileCache();
        Set<String> siblings = LinkManager.getResolvedForwardRefs(currNode, new HashMap(), cache, false);
        if (siblings == null) {
            throw new Exception("Could not get forward refs.");
        }

        for (String sibling : siblings) {
            try {
                if (sibling.contains("#")) {
                    sibling = sibling.substring(0, sibling.indexOf("#"));
                }
                if (!PathUtils.isAbsolutePath(sibling) && !PathUtils.isAbsoluteURL(sibling)) {
                    sibling = PathUtils.getAbsolutePath(currNode.getPath(), sibling);
                }

                if (PathUtils.isWebUrl(sibling)) {
                    continue;
                }

                if (session.nodeExists(sibling)) {
                    Node siblingNode = session.getNode(sibling);
                    // Deduplication relies on Node.equals through List.contains.
                    if (!refs.contains(siblingNode)) {
                        refs.add(siblingNode);
                    }
                }
            } catch (RepositoryException e) {
                // ignore.
            }
        }
        return refs;
    }

    /**
     * Returns the baseline's direct and indirect refs as one list, with where-used lists refreshed
     * for refs that follow "Latest" and versions resolved for refs set to "Pick Automatically".
     * For each Latest ref, the current references of its working copy are compared with its stored
     * refs: targets no longer referenced drop this ref's path from their whereUsed, and new
     * targets gain it. Only targets present in the combined list are touched, and the ref's own
     * refs list stays as stored. On a repository or parse error, the list is returned as updated
     * so far.
     */
    public List<BaselineRef> modifyBaseline(Baseline baseline, Session session) {
        List<BaselineRef> allRefs = new ArrayList<BaselineRef>(baseline.directRefs);
        allRefs.addAll(baseline.indirectRefs);

        try {
            DitaReferenceProvider refProvider = getReferenceProvider(session);

            for (BaselineRef blRef : allRefs) { // Update where-used lists for references that follow the latest version.
                Job.cancelIfRequired(job);
                if (blRef.activeVersion.equals("Latest")) {
                    Node currNode = session.getNode(blRef.coPath);

                    List<Node> siblings;
                    try {
                        // Stored forward refs are used when they exist; otherwise the working copy
                        // is parsed with no element filter.
                        siblings = getStoredRefs(currNode, session);
                    } catch (Exception e) {
                        siblings = refProvider.getReferences(session, currNode,null);
                    }

                    List<String> newRefs = new ArrayList<String>();
                    for (Node node : siblings) {
                        newRefs.add(node.getPath());
                    }
                    List<String> currRefs = blRef.refs;

                    for (String ref : currRefs) {
                        if (!newRefs.contains(ref)) {
                            int idx = getIndexOfRef(allRefs, ref);
                            if (idx != -1) {
                                allRefs.get(idx).whereUsed.remove(blRef.coPath);
                            }
                        }
                    }

                    for (String ref : newRefs) {
                        if (!currRefs.contains(ref)) {
                            int idx = getIndexOfRef(allRefs, ref);
                            if (idx != -1) {
                                allRefs.get(idx).whereUsed.add(blRef.coPath);
                            }
                        }
                    }
                }
            }

            // This pass runs only after every where-used list has been updated, because
            // setAutoVersion reads those lists.
            for (BaselineRef blRef : allRefs) { // Set automatic versions for references picked automatically
                Job.cancelIfRequired(job);
                if (blRef.selectedVersion.equals("Pick Automatically")) {
                    // getIndexOfRef returns the first entry with this path, which is the current
                    // entry unless paths repeat.
                    setAutoVersion(session, allRefs, getIndexOfRef(allRefs, blRef.coPath));
                }
            }
        } catch (RepositoryException | ParserConfigurationException | SAXException | IOException e) {
            log.warn("Error: Failed in modifyBaseline. Returning original refs.", e);
        }
        return allRefs;
    }

    /**
     * Linear search by working-copy path that returns the first match, or -1 when no entry
     * matches.
     */
    public int getIndexOfRef(List<BaselineRef> allRefs, String ref) {
        for (int i = 0; i < allRefs.size(); i++) {
            if (allRefs.get(i).coPath.equals(ref)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Chooses a version for the ref at idx from the refs that use it. If any user follows Latest,
     * this ref also follows Latest at its working-copy path. Otherwise the newest user date is
     * found, and the first version the history iterator yields that was created after it is
     * chosen, with its frozen node path; if no version is newer, the ref stays Latest at its
     * working-copy path. For example, users dated 1000 and 2000 give latestTime 2000, and versions
     * created at 1500, 2500 and 3000, met in that order, select the one at 2500.
     */
    public void setAutoVersion(Session session, List<BaselineRef> allRefs, int idx) {
        try {
            String activeVersion = "";
            String path = "";
            long latestTime = 0;
            for (int i = 0; i < allRefs.get(idx).whereUsed.size(); i++) {
                int ref_idx = getIndexOfRef(allRefs, allRefs.get(idx).whereUsed.get(i));
                if ("Latest".equals(allRefs.get(ref_idx).activeVersion)) {
                    activeVersion = "Latest";
                    path = allRefs.get(idx).coPath;
                    break;
                }

                String curr_date = allRefs.get(ref_idx).date;
                Date d = null;
                try {
                    // Dates are normally epoch milliseconds stored as text; any other text is
                    // parsed with the legacy Date(String) constructor.
                    d = new Date(Long.parseLong(curr_date));
                } catch (NumberFormatException e) {
                    log.info("Attempting date parse from older version " + curr_date);
                    d = new Date(curr_date);
                }
                if (d.getTime() > latestTime) {
                    latestTime = d.getTime();
                }
            }

            // With no Latest user found, the working copy becomes the default until a newer
            // version is found.
            if (!"Latest".equals(activeVersion)) {
                activeVersion = "Latest";
                path = allRefs.get(idx).coPath;

                VersionHistory vHistory = session.getNode(allRefs.get(idx).coPath).getVersionHistory();
                VersionIterator vIterator = vHistory.getAllVersions();

                while (vIterator.hasNext()) {
                    Version currentVersion = vIterator.nextVersion();
                    if (currentVersion.getName().equals("jcr:rootVersion")) {
                        continue; // Ignore root node
                    }

                    Calendar versionCalendar = currentVersion.getCreated();
                    Date versionDate = versionCalendar.getTime();
                    if (latestTime < versionDate.getTime()) {
                        activeVersion = currentVersion.getName();
                        path = currentVersion.getFrozenNode().getPath();
                        break;
                    }
                }
            }

            // The result is written into the shared list entry, so later lookups in modifyBaseline
            // and bfsTraversalUsingBaseline see it.
            allRefs.get(idx).activeVersion = activeVersion;
            allRefs.get(idx).path = path;
        } catch (RepositoryException e) {
            // On a repository error the entry keeps its previous activeVersion and path.
            log.warn("Error: Failed to set autoVersion for {}", allRefs.get(idx).coPath, e);
        }
    }

    /**
     * Returns the list set by the last bfsTraversalUsingBaseline call, or the empty list created
     * by the constructor.
     */
    public ReferenceList getReferenceList() {
        return referenceList;
    }
}
