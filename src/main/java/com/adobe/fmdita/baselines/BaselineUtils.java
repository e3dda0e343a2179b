/*
 * Builds baselines for a map: records that pair the map and every file it reaches with one chosen
 * version, either kept in memory or saved under the map's jcr:content/metadata/baselines node.
 * Versions are chosen in one of three ways: by a VersionSelector on demand, by the version current
 * at a given date, or by context maps walked with TraversalVersionbyContext. Each builder starts
 * from the source path and recursively turns map dependents into directRefs with parentMap lists.
 * It then drains a growing reflist of topic references into indirectRefs and gathers a whereUsed
 * map, which is attached to the refs last. Helpers name, find and create baseline nodes and add,
 * check or remove version labels.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.versioncontext.TraversalVersionbyContext;
import com.adobe.fmdita.versioncontext.VersionContextManager;
import com.day.cq.dam.api.Asset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaselineUtils {

    protected static final Logger log = LoggerFactory.getLogger(BaselineUtils.class);

    /**
     * Refilled from the service lookup on each populateAutoCreateConfig call and read only there,
     * so it holds the instance found last.
     */
    private static ConfigManagerUtil cfgMgr;

    /**
     * Reads the auto-create-version switch afresh on each call; when the setting is absent, the
     * default passed to PropertiesUtil.toBoolean makes the result false.
     */
    private static boolean populateAutoCreateConfig() {
	cfgMgr = OSGIServiceUtil.getService(BaselineUtils.class, ConfigManagerUtil.class);
	return PropertiesUtil.toBoolean(cfgMgr.getConfig("fm2dita.auocreateversion"), false);
    }

    /**
     * Builds a baseline in memory without saving it, and the given selector picks each ref's
     * version. The source must already have a version beyond the root unless autoCreateVersion or
     * isDynamic is set; otherwise DxmlInvalidResourceException is thrown before any traversal. In
     * this builder whereUsed records referrers by the path string handed to the walk, and every
     * ref gets a list, which is empty when nothing refers to it.
     */
    public static Baseline createBaselineForVersionSelector(Session session, String path, String name, String title,
	    VersionSelector selector, boolean autoCreateVersion, boolean isDynamic, ResourceResolver resolver)
	    throws ItemExistsException, Exception {
	String baselineTitle = title;
	String baselineName = name;
	String sourcePath = path;
	try {
	    Baseline bl = new Baseline();
	    bl.baselineName = baselineName;
	    bl.baselineTitle = baselineTitle;

	    // checkIfFirstVersionExists is false both for a node without a version history and for one
	    // holding only the root version.
	    if (!BaselineUtils.checkIfFirstVersionExists(path, session) && !autoCreateVersion && !isDynamic) {
		log.debug("unable to create first version or auto create version is off for path {} ", path);
		throw new DxmlInvalidResourceException(path);
	    }

	    // One parser over the source node serves every lookup below; populateBaselineRefOnDemand
	    // asks it for partial version data, one path at a time.
	    DependencyParser parser = new DependencyParser(session.getNode(sourcePath));

	    // DMRefs holds the maps already turned into direct refs; seeding it with the source keeps
	    // the source from being walked twice or listed as an indirect ref.
	    List<String> DMRefs = new ArrayList<String>();
	    DMRefs.add(sourcePath);
	    List<String> reflist = new ArrayList<String>();
	    Map<String, List<String>> whereUsed = new HashMap<String, List<String>>();
	    log.debug("Populating direct refs for {} ", sourcePath);
	    // The recursive walk fills bl.directRefs, adds each map reachable through map dependents
	    // to DMRefs, and leaves topic references in reflist for the loop below; the empty string
	    // marks the source as having no parent map.
	    BaselineUtils.populateDirectRefsOnDemand(bl, sourcePath, DMRefs, parser, selector, whereUsed, reflist, "",
		    isDynamic, session, resolver);
	    // An index loop rather than for-each, because reflist grows while it is read: each pass
	    // may append newly found topic refs, so the loop drains the whole reference closure
	    // breadth-first. Example: the source cites t1 and t1 cites t2; reflist starts as [t1],
	    // becomes [t1, t2] during pass 0, and pass 1 handles t2.
	    for (int i = 0; i < reflist.size(); i++) {
		String ref = reflist.get(i);
		log.debug("currently processing ref {} ", ref);
		Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();
		BaselineRef indirectRef = BaselineUtils.populateBaselineRefOnDemand(ref, parser, selector,
			dependentsandRefs, isDynamic, session, resolver);
		List<String> topicRefs = dependentsandRefs.get("topicRefs");
		log.debug("All topicrefs are {} ", topicRefs != null ? StringUtils.join(topicRefs, ",") : "");
		// Needed because the recursive walk can put a path in reflist before a later branch turns
		// that path into a map; such a path then stays only among the direct refs.
		if (DMRefs.indexOf(ref) == -1) {
		    log.debug("adding {} to indirect ref {}", indirectRef.coPath, indirectRef.selectedVersion);
		    bl.indirectRefs.add(indirectRef);

		}
		for (String item : topicRefs) {
		    if (!whereUsed.containsKey(item)) {
			whereUsed.put(item, new ArrayList<String>());
		    }
		    // Each path enters reflist at most once, and never when it is a map, so reference
		    // cycles between topics end; whereUsed keeps one entry per referrer.
		    if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
			reflist.add(item);
		    }
		    if (!whereUsed.get(item).contains(ref)) {
			whereUsed.get(item).add(ref);
		    }
		}
	    }
	    // add where used information to the DMs and the indirect dependents
	    for (int i = 0; i < bl.directRefs.size(); i++) {
		List<String> wu = new ArrayList<String>();
		if (whereUsed.containsKey(bl.directRefs.get(i).coPath)) {
		    wu = whereUsed.get(bl.directRefs.get(i).coPath);
		}
		bl.directRefs.get(i).whereUsed = wu;

	    }
	    for (int i = 0; i < bl.indirectRefs.size(); i++) {
		List<String> wu = new ArrayList<String>();
		if (whereUsed.containsKey(bl.indirectRefs.get(i).coPath)) {
		    wu = whereUsed.get(bl.indirectRefs.get(i).coPath);
		}
		bl.indirectRefs.get(i).whereUsed = wu;
	    }
	    log.debug("All direct refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.directRefs, ",") : "");
	    log.debug("All indirect refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.indirectRefs, ",") : "");
	    return bl;

	} catch (DxmlInvalidResourceException ex) {
	    log.debug("Failed to create baseline for sourcePath {}", sourcePath, ex);
	    throw new DxmlInvalidResourceException(ex.getMessage());
	} catch (ItemExistsException ex) {
	    log.debug("Failed to create baseline for sourcePath {}", sourcePath, ex);
	    throw new ItemExistsException("Create baseline failed for " + sourcePath + " with error: " + ex.getMessage());
	} catch (VersionException ex) {
	    log.debug("Failed to create baseline for sourcePath {}", sourcePath, ex);
	    throw new VersionException("Create baseline failed for " + sourcePath + " with error: " + ex.getMessage());
	} catch (DitaException ex) {
	    log.debug("Failed to create baseline for sourcePath {}", sourcePath, ex);
	    throw new DitaException(ex.getMessage());
	} catch (Exception ex) {
	    log.debug("Failed to create baseline for sourcePath {}", sourcePath, ex);
	    throw ex;
	}
    }

    /**
     * Creates and saves a baseline whose versions are the ones current at the given date. It opens
     * a resolver on the caller's session, refuses a source with only a root version unless
     * autoCreateVersion is set, and refuses a title already used by a sibling baseline. The
     * baseline node is added before the traversal, but the session is saved only when saveToNode
     * reports success; in that case the node name is returned, otherwise null.
     */
    public static String createBaselineForGivenDateAndTime(ResourceResolverFactory resolverFactory, Session session,
	    String path, String title, Date date, boolean autoCreateVersion) throws ItemExistsException, Exception {
	// Passing the session under the user.jcr.session key makes Sling build the resolver over that
	// same session instead of a new login. The anonymous HashMap subclass only fills the map in
	// its initializer, and declares serialVersionUID because HashMap is Serializable.
	final ResourceResolver resolver = resolverFactory
		.getResourceResolver(Collections.unmodifiableMap(new HashMap<String, Object>() {
		    private static final long serialVersionUID = 1L;
		    {
			put("user.jcr.session", session);
		    }
		}));
	String baselineTitle = title;
	String baselineName = "";
	String sourcePath = path;
	javax.jcr.Node baselineNode = null;
	try {
	    if (!BaselineUtils.checkIfFirstVersionExists(path, session) && !autoCreateVersion) {
		log.warn("Failed to create version for {}", path);
		throw new DxmlInvalidResourceException(path);
	    }
	    // The node name keeps only ASCII letters and digits, lowercased: the title "Release 2.0
	    // (Final)" gives release20final, and a title with no such characters gives Baseline.
	    baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase();
	    if (baselineName.isEmpty()) {
		baselineName = "Baseline";
	    }
	    baselineNode = session.getNode(sourcePath);
	    // Splitting the constant yields an empty first part followed by jcr:content, metadata and
	    // baselines, because split drops only trailing empties; the length check skips the empty
	    // part, and each missing level is added without saving.
	    String[] pathParts = "/jcr:content/metadata/baselines/".split("/");
	    for (String pathPart : pathParts) {
		if (pathPart.trim().length() > 0) {
		    baselineNode = baselineNode.hasNode(pathPart) ? baselineNode.getNode(pathPart)
			    : baselineNode.addNode(pathPart);
		}
	    }
	    javax.jcr.NodeIterator nodeIterator = baselineNode.getNodes();
	    boolean titleExists = false;
	    // Compares each existing baseline's stored title exactly; a child without
	    // fmdita-baselineTitle makes getProperty throw, which ends in the general catch.
	    while (nodeIterator.hasNext()) {
		javax.jcr.Node node = nodeIterator.nextNode();
		if (node.getProperty("fmdita-baselineTitle").getValue().toString().equals(baselineTitle)) {
		    titleExists = true;
		    break;
		}
	    }
	    if (titleExists) {
		log.warn("Baseline with title {} already exists", baselineTitle);
		throw new javax.jcr.ItemExistsException("Baseline with title " + baselineTitle + " already exists.");
	    }
	    // Finds a free node name by appending 1, 2 and so on to the base: with release and
	    // release1 taken, the loop yields release2. Once the counter reaches 1000 the name is
	    // rejected.
	    int suffix = 1;
	    String newName = baselineName;
	    while (baselineNode.hasNode(newName) && suffix < 1000) {
		newName = baselineName + Integer.toString(suffix++);
	    }
	    if (suffix == 1000) {
		log.warn("Invalid baseline name", baselineName);
		throw new Exception("Invalid baseline name.");
	    }
	    baselineName = newName;
	    baselineNode = baselineNode.addNode(baselineName);
	    baselineNode.setProperty("fmdita-baselineTitle", baselineTitle);

	    Baseline bl = new Baseline();
	    bl.baselineName = baselineName;
	    bl.baselineTitle = baselineTitle;

	    DependencyParser parser = new DependencyParser(session.getNode(sourcePath));
	    // The per-path result is read below for title, kind, coPath, the ordered versionHeirarchy
	    // and a versions map whose entries carry date, path, refs and mapdependents.
	    Map<String, Object> versionData = parser.bfsTraversalWithVersions(resolver, autoCreateVersion);
	    List<String> DMRefs = new ArrayList<String>();
	    DMRefs.add(sourcePath);
	    List<String> reflist = new ArrayList<String>();
	    Map<String, List<String>> whereUsed = new HashMap<String, List<String>>();

	    BaselineUtils.populateDirectRefs(bl, sourcePath, DMRefs, versionData, date, whereUsed, reflist, "");
	    for (int i = 0; i < reflist.size(); i++) {
		String ref = reflist.get(i);
		Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();
		// refData supplies the referrer's coPath, which is what whereUsed records in this builder.
		Map<String, Object> refData = ((Map) versionData.get(ref));
		BaselineRef indirectRef = BaselineUtils.populateBaselineRef(ref, versionData, date, dependentsandRefs);

		List<String> topicRefs = dependentsandRefs.get("topicRefs");

		if (DMRefs.indexOf(ref) == -1) {
		    bl.indirectRefs.add(indirectRef);

		}
		for (String item : topicRefs) {
		    if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
			reflist.add(item);
			// A whereUsed list is created when a path first enters reflist; maps get their list
			// when populateDirectRefs adds them to DMRefs.
			whereUsed.put(item, new ArrayList<String>());
		    }
		    if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
			whereUsed.get(item).add((String) refData.get("coPath"));
		    }

		}
	    }
	    // add where used information to the DMs and the indirect dependents
	    for (int i = 0; i < bl.directRefs.size(); i++) {
		// No whereUsed entry is ever made for the source path, so its direct ref gets null here,
		// unlike the selector builder, which substitutes an empty list.
		bl.directRefs.get(i).whereUsed = whereUsed.get(bl.directRefs.get(i).coPath);
	    }
	    for (int i = 0; i < bl.indirectRefs.size(); i++) {
		bl.indirectRefs.get(i).whereUsed = whereUsed.get(bl.indirectRefs.get(i).coPath);
	    }
	    log.debug("All direct refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.directRefs, ",") : "");
	    log.debug("All indirect refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.indirectRefs, ",") : "");

	    // The new node stays transient until this save; when saveToNode returns false nothing is
	    // saved here and null is returned.
	    if (bl.saveToNode(baselineNode, session)) {
		session.save();
		return bl.baselineName;
	    }
	    return null;

	} catch (DxmlInvalidResourceException ex) {
	    log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath, ex);
	    throw new DxmlInvalidResourceException(ex.getMessage());
	} catch (ItemExistsException ex) {
	    log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath, ex);
	    throw new javax.jcr.ItemExistsException("Create baseline with version as on given date and time : Failed for "
		    + sourcePath + " with error: " + ex.getMessage());
	} catch (VersionException ex) {
	    log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath, ex);
	    throw new VersionException("Create baseline with version as on given date and time : Failed for "
		    + sourcePath + " with error: " + ex.getMessage());
	} catch (Exception ex) {
	    log.debug("Failed to create baseline for sourcePath for given date and time {}", sourcePath, ex);
	    throw new Exception("Create baseline with version as on given date and time : Failed for " + sourcePath
		    + " with error: " + ex.getMessage());
	}
    }

    /**
     * Gets or creates the baseline Node and calls the method createBaselineUsingReferenceContextMap().
     * 
     * @param resolver
     * @param session
     * @param path
     * @param nodeName
     * @param baselineTitle
     * @param autoCreateVersion
     * @param directContext
     * @param indirectContext
     * @param isEdit
     * @return baselineName
     * @throws ItemExistsException
     * @throws Exception
     */
    public static String createBaselineGeneric(ResourceResolver resolver, Session session, String path, String nodeName,
	    String baselineTitle, boolean autoCreateVersion, LinkedHashMap directContext, LinkedHashMap indirectContext,
	    Boolean isEdit) throws ItemExistsException, Exception {

	log.debug("creating baseline generic for path {} ", path);

	// With isEdit true and a node named nodeName already present, that node is reused; otherwise
	// nodeName serves as the title from which a new node is named.
	Node baselineNode = getOrCreateBaselineNode(path, nodeName, session, isEdit);
	return createBaselineUsingReferenceContextMap(resolver, session, path, nodeName, baselineTitle, autoCreateVersion,
		directContext, indirectContext, baselineNode);
    }

    /**
     * Constructs the baseline Node and creates resourceResolver in order to call the method
     * createBaselineUsingReferenceContextMap().
     * 
     * @param resolverFactory
     * @param session
     * @param path
     * @param title
     * @param autoCreateVersion
     * @param directContext
     * @param indirectContext
     * @return baselineName
     * @throws ItemExistsException
     * @throws Exception
     */
    public static String createBaselineGeneric(ResourceResolverFactory resolverFactory, Session session, String path,
	    String title, boolean autoCreateVersion, LinkedHashMap directContext, LinkedHashMap indirectContext)
	    throws ItemExistsException, Exception {
	// Builds a resolver on the caller's session in the same way as
	// createBaselineForGivenDateAndTime, so the traversal reads through that session.
	final ResourceResolver resolver = resolverFactory
		.getResourceResolver(Collections.unmodifiableMap(new HashMap<String, Object>() {
		    private static final long serialVersionUID = 1L;
		    {
			put("user.jcr.session", session);
		    }
		}));
	boolean isEdit = false;
	// With isEdit false a new node is always made, and the call fails with ItemExistsException
	// when a sibling already carries this title; the title is both the source of the node name and
	// the stored title.
	javax.jcr.Node baselineNode = getOrCreateBaselineNode(path, title, session, isEdit);
	return createBaselineUsingReferenceContextMap(resolver, session, path, title, title, autoCreateVersion,
		directContext, indirectContext, baselineNode);
    }

    /**
     * This method creates a new baseline based on the context and returns the name of the newly created baseline.
     * 
     * @param resolver
     * @param session
     * @param path
     * @param baselineNodeName
     * @param baselineTitleValue
     * @param autoCreateVersion
     * @param directContext
     * @param indirectContext
     * @param inputBaselineNode
     * @return String containing baselineName
     * @throws ItemExistsException
     * @throws Exception
     */
    public static String createBaselineUsingReferenceContextMap(ResourceResolver resolver, Session session,
	    String path, String baselineNodeName, String baselineTitleValue, boolean autoCreateVersion,
	    LinkedHashMap directContext, LinkedHashMap indirectContext, Node inputBaselineNode)
	    throws ItemExistsException, Exception {

	log.debug("creating baseline by context map for path {} and baseline node name {} ", path, baselineNodeName);
	String baselineTitle = baselineTitleValue;
	String sourcePath = path;
	Node baselineNode = inputBaselineNode;
	// An edited baseline already holds its saved baseline object; only a node made for this call
	// is removed on failure.
	boolean existingBaseline = baselineNode.hasProperty("baselineObj");
	String baselineHierarchy = sourcePath + "/jcr:content/metadata/";
	try {
	    String baselineName = baselineNode.getName();
	    Baseline bl = new Baseline();
	    bl.baselineName = baselineName;
	    bl.baselineTitle = baselineTitle;

	    // This check runs after the baseline node has already been created by the caller. A
	    // DxmlInvalidResourceException falls into its own catch, which also removes a new node.
	    if (!BaselineUtils.checkIfFirstVersionExists(path, session) && !autoCreateVersion) {
		log.debug("unable to create first version or auto create version is off for path {} ", path);
		throw new DxmlInvalidResourceException(path);
	    }

	    List<Node> nodeList = new ArrayList<>();
	    nodeList.add(session.getNode(sourcePath));

	    log.debug("traversing starting from source path {} ", sourcePath);
	    // Hands the source node and both context maps to TraversalVersionbyContext; its result is
	    // keyed by path and has the per-path shape that populateBaselineRef reads.
	    TraversalVersionbyContext traversalVersionCntx = new TraversalVersionbyContext(nodeList, directContext,
		    indirectContext);

	    Map<String, Object> versionData = traversalVersionCntx.traverse(resolver, autoCreateVersion);

	    List<String> DMRefs = new ArrayList<String>();
	    DMRefs.add(sourcePath);
	    List<String> reflist = new ArrayList<String>();
	    Map<String, List<String>> whereUsed = new HashMap<String, List<String>>();
	    // This populateDirectRefs overload logs and swallows its own failures, so a map that
	    // cannot be read is left out instead of failing the baseline, unlike the dated overload.
	    BaselineUtils.populateDirectRefs(bl, sourcePath, DMRefs, versionData, whereUsed, reflist, "");
	    for (int i = 0; i < reflist.size(); i++) {
		String ref = reflist.get(i);
		log.debug("currently processing ref {} ", ref);
		Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();
		Map<String, Object> refData = ((Map) versionData.get(ref));
		// Versions come from the traversal data: each ref takes the first entry of its versions
		// map, shown as Pick Automatically when that entry is flagged.
		BaselineRef indirectRef = BaselineUtils.populateBaselineRef(ref, versionData, dependentsandRefs);

		List<String> topicRefs = dependentsandRefs.get("topicRefs");
		log.debug("all topic refs currently are {} ", StringUtils.join(topicRefs, ","));

		if (DMRefs.indexOf(ref) == -1) {
		    bl.indirectRefs.add(indirectRef);

		}
		for (String item : topicRefs) {
		    if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
			reflist.add(item);
			whereUsed.put(item, new ArrayList<String>());
		    }
		    if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
			whereUsed.get(item).add((String) refData.get("coPath"));
		    }

		}
	    }
	    // add where used information to the DMs and the indirect dependents
	    for (int i = 0; i < bl.directRefs.size(); i++) {
		bl.directRefs.get(i).whereUsed = whereUsed.get(bl.directRefs.get(i).coPath);
	    }
	    for (int i = 0; i < bl.indirectRefs.size(); i++) {
		bl.indirectRefs.get(i).whereUsed = whereUsed.get(bl.indirectRefs.get(i).coPath);
	    }
	    log.debug("All direct refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.directRefs, ",") : "");
	    log.debug("All indirect refs  are {} ", bl.directRefs != null ? StringUtils.join(bl.indirectRefs, ",") : "");

	    // A false result returns null without removing the baseline node; the finally block still
	    // saves the session.
	    if (!bl.saveToNode(baselineNode, session))
		return null;
	    session.save();

	    return bl.baselineName;
	} catch (DxmlInvalidResourceException ex) {
	    log.debug("Baseline creation  failed for sourcePath {} ", sourcePath, ex);
	    if (!existingBaseline)
		baselineNode.remove();
	    throw new DxmlInvalidResourceException(ex.getMessage());
	} catch (ItemExistsException ex) {
	    log.debug("Baseline creation  failed for sourcePath {} ", sourcePath, ex);
	    throw new ItemExistsException("Create baseline : Failed for " + sourcePath + " with error: " + ex.getMessage());
	} catch (VersionException ex) {
	    // On a version or general failure a baseline node made for this call is removed, and the
	    // finally block saves the session so the removal is persisted.
	    log.debug("Baseline creation  failed for sourcePath {} ", sourcePath, ex);
	    if (!existingBaseline)
		baselineNode.remove();
	    throw new VersionException("Create baseline : Failed for " + sourcePath + " with error: " + ex.getMessage());
	} catch (Exception ex) {
	    log.debug("Baseline creation  failed for sourcePath {} ", sourcePath, ex);
	    if (!existingBaseline)
		baselineNode.remove();
	    throw new Exception("Create baseline : Failed for " + sourcePath + " with error: " + ex.getMessage());
	} finally {
	    session.save();
	}

    }

    /**
     * Builds the path of a named baseline below a map by appending the fixed relative hierarchy
     * through NodeUrlUtil.appendPath; no node is read or created.
     */
    public static String getBaselineNodePath(String mapPath, String baselineName) {
	final String BASELINENODEPATH = "jcr:content/metadata/baselines/" + baselineName;
	return NodeUrlUtil.appendPath(mapPath, BASELINENODEPATH);
    }

    /**
     * Adds ref as a direct ref with the version its selector picks, then recurses into each map
     * dependent not yet in DMRefs, passing ref as that dependent's parent map. DMRefs is updated
     * before the recursive call, so cyclic map references stop after one visit. A topic ref goes
     * to reflist only when it is not yet known as a map, and whereUsed records ref as a referrer
     * of each dependent and topic.
     */
    public static Baseline populateDirectRefsOnDemand(Baseline baseline, String ref, List<String> DMRefs,
	    DependencyParser parser, VersionSelector selector, Map<String, List<String>> whereUsed,
	    List<String> reflist, String parentmap, boolean isDynamic, Session session, ResourceResolver resolver)
	    throws DitaException, Exception {
	Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();

	BaselineRef baselineref = populateBaselineRefOnDemand(ref, parser, selector, dependentsandRefs, isDynamic,
		session, resolver);
	List<String> topicRefs = dependentsandRefs.get("topicRefs");
	List<String> mapDependents = dependentsandRefs.get("mapDependents");
	// parentMap starts with the map that led here, the empty string for the source; more parents
	// are appended when other maps also reference this one.
	List<String> parentMaps = new ArrayList<String>();
	if (!parentMaps.contains(parentmap)) {
	    parentMaps.add(parentmap);
	}
	baselineref.parentMap = parentMaps;

	baseline.directRefs.add(baselineref);

	for (String item : mapDependents) {
	    if (!whereUsed.containsKey(item)) {
		whereUsed.put(item, new ArrayList<String>());
	    }
	    if (DMRefs.indexOf(item) == -1) {
		DMRefs.add(item);

		BaselineUtils.populateDirectRefsOnDemand(baseline, item, DMRefs, parser, selector, whereUsed, reflist,
			ref, isDynamic, session, resolver);
	    }
	    // Finds the dependent's entry by coPath, so the coPath recorded for it must equal the
	    // dependent path; on a miss the index -1 makes get throw.
	    int index = BaselineUtils.indexOfRefs(baseline.directRefs, item);
	    baselineref = baseline.directRefs.get(index);
	    parentMaps = baselineref.parentMap;

	    // Appending to parentMaps already changes the stored ref, because it is the same list; the
	    // remove and re-insert at the same index leave the order of directRefs unchanged.
	    if (!parentMaps.contains(ref)) {
		parentMaps.add(ref);
		baselineref.parentMap = parentMaps;
		baseline.directRefs.remove(index);
		baseline.directRefs.add(index, baselineref);
	    }
	    if (!whereUsed.get(item).contains(ref)) {
		whereUsed.get(item).add(ref);
	    }

	}
	for (String item : topicRefs) {
	    if (!whereUsed.containsKey(item)) {
		whereUsed.put(item, new ArrayList<String>());
	    }
	    if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
		reflist.add(item);
	    }
	    if (!whereUsed.get(item).contains(ref)) {
		whereUsed.get(item).add(ref);
	    }
	}
	log.debug("All direct refs  are {} ", baseline.directRefs != null ? StringUtils.join(baseline.directRefs, ",")
		: "");
	return baseline;
    }

    /**
     * Dated counterpart of the walk: versions come from versionData as of the given date, and
     * whereUsed records the referrer's coPath rather than the path string. A new map dependent
     * gets its whereUsed list when it is first added to DMRefs, before the recursive call.
     */
    private static Baseline populateDirectRefs(Baseline baseline, String ref, List<String> DMRefs,
	    Map<String, Object> versionData, Date date, Map<String, List<String>> whereUsed, List<String> reflist,
	    String parentmap) throws Exception {

	try {
	    Map<String, Object> refData = ((Map) versionData.get(ref));
	    Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();

	    BaselineRef baselineref = BaselineUtils.populateBaselineRef(ref, versionData, date, dependentsandRefs);

	    List<String> topicRefs = dependentsandRefs.get("topicRefs");
	    List<String> mapDependents = dependentsandRefs.get("mapDependents");
	    List<String> parentMaps = new ArrayList<String>();
	    if (!parentMaps.contains(parentmap)) {
		parentMaps.add(parentmap);
	    }
	    baselineref.parentMap = parentMaps;

	    baseline.directRefs.add(baselineref);

	    for (String item : mapDependents) {
		if (DMRefs.indexOf(item) == -1) {
		    DMRefs.add(item);
		    whereUsed.put(item, new ArrayList<String>());
		    BaselineUtils.populateDirectRefs(baseline, item, DMRefs, versionData, date, whereUsed, reflist,
			    ref);
		}

		int index = BaselineUtils.indexOfRefs(baseline.directRefs, item);
		baselineref = baseline.directRefs.get(index);
		parentMaps = baselineref.parentMap;
		if (!parentMaps.contains(ref)) {
		    parentMaps.add(ref);
		    baselineref.parentMap = parentMaps;
		    baseline.directRefs.remove(index);
		    baseline.directRefs.add(index, baselineref);
		}

		if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
		    whereUsed.get(item).add((String) refData.get("coPath"));
		}

	    }
	    for (String item : topicRefs) {
		if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
		    reflist.add(item);
		    whereUsed.put(item, new ArrayList<String>());
		}
		if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
		    whereUsed.get(item).add((String) refData.get("coPath"));
		}
	    }
	} catch (Exception ex) {
	    log.debug("failed in populating direct refs", ex);
	    log.error("failed in populating direct refs", ex.getMessage());
	    // a ref that fails, such as a map without a version at the date, fails the whole baseline
	    throw ex;
	}

	log.debug("All direct refs  are {} ", baseline.directRefs != null ? StringUtils.join(baseline.directRefs, ",")
		: "");
	return baseline;
    }

    /**
     * Undated counterpart used with traversal data: each ref takes the first version entry in
     * versionData. Any exception is logged and swallowed, and the baseline is returned holding
     * only the refs added before the failure, so the caller goes on with a partial list of direct
     * refs.
     */
    private static Baseline populateDirectRefs(Baseline baseline, String ref, List<String> DMRefs,
	    Map<String, Object> versionData, Map<String, List<String>> whereUsed, List<String> reflist,
	    String parentmap) {
	try {
	    log.debug("currently getting direct refs for {} ", ref);
	    Map<String, Object> refData = ((Map) versionData.get(ref));
	    Map<String, List<String>> dependentsandRefs = new HashMap<String, List<String>>();

	    BaselineRef baselineref = BaselineUtils.populateBaselineRef(ref, versionData, dependentsandRefs);

	    List<String> topicRefs = dependentsandRefs.get("topicRefs");
	    List<String> mapDependents = dependentsandRefs.get("mapDependents");
	    log.debug("for path {} topicRefs are [{}]  & mapdependants are [{}]  ", ref,
		    StringUtils.join(topicRefs, ","), StringUtils.join(mapDependents, ","));
	    List<String> parentMaps = new ArrayList<String>();
	    if (!parentMaps.contains(parentmap)) {
		parentMaps.add(parentmap);
	    }
	    baselineref.parentMap = parentMaps;

	    baseline.directRefs.add(baselineref);

	    for (String item : mapDependents) {
		if (DMRefs.indexOf(item) == -1) {
		    DMRefs.add(item);
		    whereUsed.put(item, new ArrayList<String>());
		    BaselineUtils.populateDirectRefs(baseline, item, DMRefs, versionData, whereUsed, reflist, ref);
		}

		int index = BaselineUtils.indexOfRefs(baseline.directRefs, item);
		baselineref = baseline.directRefs.get(index);
		parentMaps = baselineref.parentMap;
		if (!parentMaps.contains(ref)) {
		    parentMaps.add(ref);
		    baselineref.parentMap = parentMaps;
		    baseline.directRefs.remove(index);
		    baseline.directRefs.add(index, baselineref);
		}

		if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
		    whereUsed.get(item).add((String) refData.get("coPath"));
		}

	    }
	    for (String item : topicRefs) {
		if (reflist.indexOf(item) == -1 && DMRefs.indexOf(item) == -1) {
		    reflist.add(item);
		    whereUsed.put(item, new ArrayList<String>());
		}
		if (!whereUsed.get(item).contains((String) refData.get("coPath"))) {
		    whereUsed.get(item).add((String) refData.get("coPath"));
		}
	    }

	    log.debug("All direct refs  are {} ", baseline.directRefs != null ? StringUtils.join(baseline.directRefs, ",")
		    : "");
	} catch (Exception ex) {
	    log.debug("failed in populating direct refs", ex);
	    log.error("failed in populating direct refs", ex.getMessage());
	}
	return baseline;

    }

    /**
     * Linear scan that returns the position of the first direct ref whose coPath equals the given
     * path, or -1 when none does.
     */
    private static int indexOfRefs(List<BaselineRef> refs, String coPath) {
	for (BaselineRef ref : refs) {
	    if (ref.coPath.equals(coPath)) {
		return refs.indexOf(ref);
	    }
	}
	return -1;
    }

    /**
     * Builds one ref from versionData with the version that was current at date. The version date
     * is formatted as month abbreviation, day, year and 12-hour time with an AM/PM marker;
     * SimpleDateFormat.format(Object) accepts a Date or a Number of milliseconds. The version's
     * references are split into map dependents and topic refs, which are placed in
     * dependentsandRefs for the caller.
     */
    private static BaselineRef populateBaselineRef(String ref, Map<String, Object> versionData, Date date,
	    Map<String, List<String>> dependentsandRefs) throws javax.jcr.version.VersionException {
	Map<String, Object> refData = ((Map) versionData.get(ref));
	BaselineRef baselineref = new BaselineRef();
	baselineref.title = (String) refData.get("title");
	baselineref.kind = (String) refData.get("kind");
	baselineref.versions = (ArrayList) refData.get("versionHeirarchy");
	String version = BaselineUtils.getPersistedVersionAtTime(baselineref.versions,
		(Map<String, Object>) refData.get("versions"), date);
	baselineref.activeVersion = version;
	baselineref.selectedVersion = version;
	Map<String, Object> drefVersions = (Map<String, Object>) refData.get("versions");
	Map<String, Object> drefVersion = (Map<String, Object>) drefVersions.get(version);
	baselineref.date = new SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(drefVersion.get("date"));
	baselineref.path = (String) drefVersion.get("path");
	baselineref.coPath = (String) refData.get("coPath");
	baselineref.refs = (ArrayList) drefVersion.get("refs");
	// topicRefs is the very list stored in baselineref.refs and inside versionData, so removeAll
	// strips map dependents from all three; what remains are references that are not map
	// dependents.
	List<String> topicRefs = (ArrayList) drefVersion.get("refs");
	List<String> mapDependents = (ArrayList) drefVersion.get("mapdependents");
	topicRefs.removeAll(mapDependents);
	dependentsandRefs.put("topicRefs", topicRefs);
	dependentsandRefs.put("mapDependents", mapDependents);
	log.debug("returning baseline ref with path {} and version {} ", baselineref.coPath,
		baselineref.selectedVersion);
	return baselineref;
    }

    /**
     * Checks if a version other than the root version exists for the given path. Returns false if the node has no
     * version history or it cannot be read.
     * 
     * @param path
     * @param session
     * @return boolean
     */
    public static boolean checkIfFirstVersionExists(String path, Session session) throws Exception {
	try {
	    // A node lacking jcr:versionHistory has no history to query, so the answer is false before
	    // the version manager is used.
	    if (!session.getNode(path).hasProperty("jcr:versionHistory")) {
		log.debug("the path does not have version history {}", path);
		return false;
	    }
	} catch (RepositoryException e) {
	    log.debug("failed to get node ", e);

	    return false;
	}
	try {
	    VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(path);
	    // Every version history holds the root version, so only a base version with another name
	    // shows that a real version was created.
	    if (!(NodeUtils.getBaseVersion(vh)).getName().equals("jcr:rootVersion"))
		return true;
	} catch (RepositoryException e) {
	    log.warn("unable to get version history for path {} ", path, e);

	    return false;
	}
	return false;
    }

    /**
     * For a ref pinned to a numbered version, records in refVersions the path of its frozen
     * version node under its coPath. When the stored path no longer exists but the versionable
     * source does, the frozen node path is looked up again by version name and written back to
     * blRef.path. Refs on Latest are skipped, and when the lookup cannot be made the stored path
     * is recorded unchanged.
     */
    public static void populateRefVersions(BaselineRef blRef, HashMap<String, String> refVersions, Session session)
	    throws RepositoryException {
	String path = "";
	if (!blRef.activeVersion.equals("Latest")) {
	    if (!session.nodeExists(blRef.path)) {
		if (session.nodeExists(blRef.coPath)) {
		    Node node = session.getNode(blRef.coPath);
		    if (node.isNodeType("mix:versionable")) {
			VersionHistory vh = session.getWorkspace().getVersionManager().getVersionHistory(blRef.coPath);
			path = vh.getVersion(blRef.activeVersion).getFrozenNode().getPath();
			blRef.path = path;
		    }
		}
	    }

	    refVersions.put(blRef.coPath, blRef.path);
	}

    }

    /**
     * Builds one ref with a version picked on demand. A path with no real version throws unless
     * auto-create is configured or isDynamic is set. With auto-create on, a first revision is
     * created through the Asset API and the latest version is picked. With isDynamic alone, no
     * selector runs and the root version is used; otherwise the given selector picks the version.
     */
    public static BaselineRef populateBaselineRefOnDemand(String ref, DependencyParser parser, VersionSelector selector,
	    Map<String, List<String>> dependentsandRefs, boolean isDynamic, Session session, ResourceResolver resolver)
	    throws Exception {

	BaselineRef baselineref = new BaselineRef();
	BaselineRef bref = null;
	if (!checkIfFirstVersionExists(ref, session)) {

	    log.debug("the version history does not exist for this ref {} ", ref);
	    if (!populateAutoCreateConfig() && !isDynamic) {
		log.warn("path {} does not have a version and auto create version config is switched off ", ref);
		throw new DxmlInvalidResourceException(ref);
	    }
	    // create a 1.0 version for this item and then pick the version using latest strategy
	    if (populateAutoCreateConfig()) {
		log.debug("creating 1.0 for this ref and selecting the latest version {} ", ref);
		// createRevision adds a version to the asset, so the later checkIfFirstVersionExists call
		// sees it and version data is read for the picked version.
		Asset asset = resolver.getResource(ref).adaptTo(Asset.class);
		asset.createRevision("", "");
		LatestVersionSelector sel = new LatestVersionSelector(session);
		bref = sel.select(ref);
	    }

	} else {
	    log.debug("version history is present and using the version selector {} ", ref);
	    bref = selector.select(ref);

	}

	Map<String, Object> _refData;
	// Checked again because the revision above may have just created the first version; a path
	// still without one is read without a version name.
	if (BaselineUtils.checkIfFirstVersionExists(ref, session)) {
	    _refData = parser.getPartialVersionData(bref.activeVersion, ref, session);
	} else
	    _refData = parser.getPartialVersionData(ref, session);

	Map<String, Object> refData = ((Map) _refData.get(ref));
	baselineref.title = (String) refData.get("title");
	baselineref.kind = (String) refData.get("kind");
	baselineref.versions = (ArrayList) refData.get("versionHeirarchy");
	// bref stays null in the isDynamic case without auto-create; that case falls back to the root
	// version name for both the active and the selected version.
	String version = bref != null ? bref.activeVersion : "jcr:rootVersion";
	baselineref.activeVersion = version;
	baselineref.selectedVersion = bref != null ? bref.selectedVersion : "jcr:rootVersion";
	Map<String, Object> drefVersions = (Map<String, Object>) refData.get("versions");
	Map<String, Object> drefVersion = (Map<String, Object>) drefVersions.get(version);
	baselineref.date = new SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(drefVersion.get("date"));
	baselineref.path = (String) drefVersion.get("path");
	baselineref.coPath = (String) refData.get("coPath");
	baselineref.refs = (ArrayList) drefVersion.get("refs");
	// Only this builder copies version labels from the version data into the ref.
	baselineref.labels = (List) drefVersion.get("labels");

	List<String> topicRefs = (ArrayList) drefVersion.get("refs");
	List<String> mapDependents = (ArrayList) drefVersion.get("mapdependents");
	topicRefs.removeAll(mapDependents);
	dependentsandRefs.put("topicRefs", topicRefs);
	dependentsandRefs.put("mapDependents", mapDependents);
	log.debug("returning baseline ref with path {} and version {} ", baselineref.coPath,
		baselineref.selectedVersion);
	return baselineref;
    }

    /**
     * Builds one ref from traversal data without a date: the active version is the first key in
     * the versions map's iteration order. When that version entry carries a true
     * PICK_AUTOMATICALLY flag, the selected version is shown as Pick Automatically while
     * activeVersion keeps the concrete key; a missing flag counts as false. As in the dated
     * builder, removeAll also trims the shared refs list.
     */
    private static BaselineRef populateBaselineRef(String ref, Map<String, Object> versionData,
	    Map<String, List<String>> dependentsandRefs) throws javax.jcr.version.VersionException {
	Map<String, Object> refData = ((Map) versionData.get(ref));
	BaselineRef baselineref = new BaselineRef();
	baselineref.title = (String) refData.get("title");
	baselineref.kind = (String) refData.get("kind");
	baselineref.versions = (ArrayList) refData.get("versionHeirarchy");
	Map<String, Object> drefVersions = (Map<String, Object>) refData.get("versions");
	// get the first version in the list
	Iterator<String> iter = drefVersions.keySet().iterator();
	String version = "";
	if (iter.hasNext())
	    version = iter.next();
	baselineref.activeVersion = version;
	baselineref.selectedVersion = version;

	Map<String, Object> drefVersion = (Map<String, Object>) drefVersions.get(version);
	baselineref.date = new SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(drefVersion.get("date"));
	Boolean pickAuto = ((Boolean) drefVersion.get(VersionContextManager.PICK_AUTOMATICALLY));
	if (pickAuto != null && pickAuto) {
	    baselineref.selectedVersion = "Pick Automatically";
	}
	baselineref.path = (String) drefVersion.get("path");
	baselineref.coPath = (String) refData.get("coPath");
	baselineref.refs = (ArrayList) drefVersion.get("refs");
	List<String> topicRefs = (ArrayList) drefVersion.get("refs");
	List<String> mapDependents = (ArrayList) drefVersion.get("mapdependents");
	log.debug("for path {} references are [{}]  & mapdependants are [{}]  ", ref, StringUtils.join(topicRefs, ","),
		StringUtils.join(mapDependents, ","));
	topicRefs.removeAll(mapDependents);

	dependentsandRefs.put("topicRefs", topicRefs);
	dependentsandRefs.put("mapDependents", mapDependents);
	log.debug("returning baseline ref with path {} and version {} ", baselineref.coPath,
		baselineref.selectedVersion);
	return baselineref;
    }

    /**
     * Picks the newest version whose stored date is not after atTime, taking versionHeirarchy to
     * run from oldest to newest. It walks down from the last entry; entry 0 is never date-checked
     * and is returned when every later entry is newer. Example: [v0, v1, v2] with v1 at 100 ms, v2
     * at 200 ms and atTime 150 ms: v2 is newer, so v1 becomes the pick, v1 passes the check, and
     * v1 is returned; atTime 50 ms gives v0. An empty list throws VersionException.
     */
    public static String getPersistedVersionAtTime(List<String> versionHeirarchy, Map<String, Object> versions,
	    Date atTime) throws javax.jcr.version.VersionException {
	if (versionHeirarchy.isEmpty()) {

	    log.warn("Not all files have a version created");
	    throw new javax.jcr.version.VersionException("Not all files have a version created.");
	}

	String selVersion = versionHeirarchy.get(versionHeirarchy.size() - 1);
	Date versionTime = null;
	for (int i = versionHeirarchy.size() - 1; i > 0; i--) {
	    Map<String, Object> version = (Map<String, Object>) versions.get(versionHeirarchy.get(i));
	    try {
		// Stored dates are read as milliseconds from the string form of the stored value.
		versionTime = new Date(Long.parseLong(version.get("date").toString()));
	    } catch (Exception e) {
		log.error("Error in parsing date : " + e.getMessage());
	    }
	    if (versionTime.compareTo(atTime) <= 0) {
		return selVersion;
	    }
	    selVersion = versionHeirarchy.get(i - 1);
	}
	return selVersion;
    }

    /**
     * Applies label to the active version of every direct ref of a saved baseline; indirect refs
     * are not labeled. Both checks run before any label is written: any direct ref on Latest
     * refuses the whole request, and so does a label already present in any of those histories.
     * The label string may hold several comma-separated labels, which the helpers split.
     */
    public static void applyLabelToVersionsInBaseline(Session session, String path, String name, String label) throws ItemNotFoundException, Exception {
	String baselineName = name;
	String sourcePath = path;
	javax.jcr.Node baselineNode = null;
	try {
	    baselineNode = session.getNode(sourcePath + "/jcr:content/metadata/baselines/" + baselineName);
	    if (baselineNode == null) {
		log.warn("Invalid path to baseline with name {} ", baselineName);
		throw new javax.jcr.ItemNotFoundException("Invalid path to baseline with name " + baselineName);
	    }
	    // Baseline.getFromNode restores the saved ref lists; each JSON entry pairs a ref's coPath
	    // and active version with the label.
	    Baseline bl = Baseline.getFromNode(baselineNode, session);

	    boolean notLatest = true;
	    JSONArray arr = new JSONArray();
	    for (BaselineRef ref : bl.directRefs) {
		if (ref.activeVersion.equals("Latest"))
		    notLatest = false;
		JSONObject obj = new JSONObject();
		obj.put("path", ref.coPath);
		obj.put("version", ref.activeVersion);
		obj.put("label", label);
		arr.put(obj);
	    }

	    if (!notLatest) {
		log.warn("Labels can only be applied on a numbered version and not on the latest working copy");
		throw new Exception(
			"Labels can only be applied on a numbered version and not on the latest working copy");
	    } else if (checkLabelExists(session, arr)) {
		log.warn("This label has been applied to another version. Please give a unique label");
		throw new Exception("This label has been applied to another version. Please give a unique label");
	    } else {
		setVersionLabel(session, arr);
	    }
	} catch (ItemNotFoundException ex) {
	    log.debug("apply label on all specified versions in a baseline failed for {} ", sourcePath, ex);
	    throw new ItemNotFoundException("Apply label on all specified versions in a baseline : Failed for " + sourcePath
		    + ". with error: " + ex.getMessage());
	} catch (Exception ex) {
	    log.debug("apply label on all specified versions in a baseline failed for {} ", sourcePath, ex);
	    throw new Exception("Apply label on all specified versions in a baseline : Failed for " + sourcePath
		    + ". with error: " + ex.getMessage());
	}
    }

    /**
     * Returns true as soon as any comma-separated label is found in the version history of any
     * entry's path; an entry whose history cannot be read is logged and treated as not labeled.
     */
    public static boolean checkLabelExists(Session session, JSONArray jsonArr) {
	for (int i = 0; i < jsonArr.length(); i++) {
	    try {
		JSONObject jsonObj = jsonArr.getJSONObject(i);
		String path = jsonObj.getString("path");
		String labelStr = jsonObj.getString("label");
		VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
		String[] labels = labelStr.split(",");
		for (String label : labels) {
		    if (versionHistory.hasVersionLabel(label))
			return true;
		}
	    } catch (Exception ex) {
		log.debug("check label exists failed ", ex);
		log.error(ex.getMessage());
	    }
	}
	return false;
    }

    /**
     * Adds each comma-separated label to the named version of each path. With moveLabel false the
     * repository refuses a label already on another version of that history; a failure is logged
     * and the remaining entries still run, so labels can end up on only part of the baseline.
     */
    public static void setVersionLabel(Session session, JSONArray jsonArr) {
	for (int i = 0; i < jsonArr.length(); i++) {
	    try {
		JSONObject jsonObj = jsonArr.getJSONObject(i);
		String path = jsonObj.getString("path");
		String versionName = jsonObj.getString("version");
		String labelStr = jsonObj.getString("label");
		VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
		String[] labels = labelStr.split(",");
		for (String label : labels) {
		    versionHistory.addVersionLabel(versionName, label, false);
		}
	    } catch (Exception ex) {
		log.debug("set version label failed", ex);
		log.error(ex.getMessage());
	    }
	}
    }

    /**
     * Removes the label from every numbered direct ref of a saved baseline and returns, per
     * coPath, the labels actually removed. Direct refs on Latest are skipped. A failure before the
     * removal step is logged and yields an empty map instead of an exception.
     */
    public static Map<String, String> deleteLabelInBaseline(Session session, String sourcePath, String baselineName,
	    String label) throws ItemNotFoundException, Exception {
	javax.jcr.Node baselineNode = null ;
	Map<String, String> resultMap = new HashMap<String, String>();
	try {
	    baselineNode = session.getNode(sourcePath  + "/jcr:content/metadata/baselines/" +
		    baselineName);
	    if (baselineNode == null) {
		log.warn("invalid path to baseline with name {}", baselineName);
		throw new javax.jcr.ItemNotFoundException("Invalid path to baseline with name " + baselineName);
	    }
	    Baseline bl = Baseline.getFromNode(baselineNode, session);
	    JSONArray arr = new JSONArray();
	    for (BaselineRef ref : bl.directRefs) {
		if (ref.activeVersion.equals("Latest"))
		    continue;
		JSONObject obj = new JSONObject();
		obj.put("path", ref.coPath);
		obj.put("label", label);
		arr.put(obj);
	    }
	    resultMap = deleteVersionLabel(session, arr);
	} catch (Exception ex) {
	    log.debug("Failed to delete label for {} ", sourcePath, ex);
	    log.error("Failed to delete label for" + sourcePath);
	}
	return resultMap;
    }

    /*
     * Removes the given version labels and returns the removed labels per path.
     */
    private static Map<String, String> deleteVersionLabel(Session session, JSONArray jsonArr) {
	String path = "";
	String label = "";
	VersionHistory versionHistory = null;
	Map<String, String> resultMap = new HashMap<String, String>();
	// removedLabels is reused and cleared for each entry; String.join copies its contents into the
	// result, so later clears do not change values already stored.
	List<String> removedLabels = new ArrayList<String>();
	for (int i = 0; i < jsonArr.length(); i++) {
	    try {
		JSONObject jsonObj = jsonArr.getJSONObject(i);
		path = jsonObj.getString("path");
		label = jsonObj.getString("label");
		versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
		String[] labels = label.split(",");
		removedLabels.clear();
		for (String versionLabel : labels) {
		    versionHistory.removeVersionLabel(versionLabel);
		    removedLabels.add(versionLabel);
		}
	    } catch (VersionException ex) {
		log.debug("label {} does not exist for path  {} ", label, path, ex);
		log.error("label " + label + " does not exist for path" + path + ex.getMessage());
	    } catch (RepositoryException | JSONException ex) {
		log.debug("could not delete label {} for path {} ", label, path, ex);
		log.error("Could not delete label" + label + "path" + path + ex.getMessage());
	    }
	    // The put comes after the try, so an entry that failed partway still reports the labels
	    // removed before the failure.
	    resultMap.put(path, String.join(",", removedLabels));
	}
	return resultMap;
    }

    /**
     * @param sourcePath
     * @return Given a ditamap, generate a unique name for baseline which does not exist yet.
     * @throws DxmlInvalidResourceException
     * @throws RepositoryException
     */
    public static String getNewBaselineName(String sourcePath, String baselineTitle, Session session)
	    throws DxmlInvalidResourceException, RepositoryException {
	javax.jcr.Node publishConfig = null;
	// Uses the same naming rule as the baseline builders: letters and digits only, lowercased,
	// Baseline when nothing is left, then a numeric suffix until the name is free or the counter
	// reaches 1000. Missing hierarchy levels are added but not saved, and stored titles are not
	// compared.
	String baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase();

	if (baselineName.isEmpty()) {
	    baselineName = "Baseline";
	}

	publishConfig = session.getNode(sourcePath);
	String[] pathParts = "/jcr:content/metadata/baselines/".split("/");
	for (String pathPart : pathParts) {
	    if (pathPart.trim().length() > 0)
		publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart)
			: publishConfig.addNode(pathPart);
	}

	int suffix = 1;
	String newName = baselineName;
	while (publishConfig.hasNode(newName) && suffix < 1000)
	    newName = baselineName + Integer.toString(suffix++);
	if (suffix == 1000)
	    throw new DxmlInvalidResourceException(baselineName, "Baseline", "Invalid baseline name");
	return newName;
    }

    /**
     * Reserves a free name and adds the baseline node with its title without saving; the caller
     * must save the session for the node to persist.
     */
    public static String createBaseline(String sourcePath, String baselineTitle, Session session) throws Exception {
	javax.jcr.Node publishConfig;
	String baselineName = getNewBaselineName(sourcePath, baselineTitle, session);
	publishConfig = session.getNode(sourcePath + "/jcr:content/metadata/baselines/");
	publishConfig = publishConfig.addNode(baselineName);
	publishConfig.setProperty("fmdita-baselineTitle", baselineTitle);
	return baselineName;
    }

    /**
     * Looks up an existing baseline under the map, by node name when isName is true and by stored
     * title otherwise. Returns the first child that matches, or null when none does or the
     * baselines node is absent. In title mode a child without fmdita-baselineTitle makes
     * getProperty throw.
     */
    public static Node getBaselineNode(String sourcePath, String baselineTitleOrName, Session session, boolean isName)
	    throws RepositoryException {

	String baselinesNodePath = sourcePath + "/jcr:content/metadata/baselines/";
	if (session.nodeExists(baselinesNodePath)) {
	    Node BaselinesNode = session.getNode(baselinesNodePath);
	    javax.jcr.NodeIterator blIterator = BaselinesNode.getNodes();

	    while (blIterator.hasNext()) {
		Node baselineNode = blIterator.nextNode();

		String nodeValue = "";
		if (isName)
		    nodeValue = baselineNode.getName();
		else
		    nodeValue = baselineNode.getProperty("fmdita-baselineTitle").getString();

		if (nodeValue.equals(baselineTitleOrName)) {
		    return baselineNode;
		}
	    }
	}
	return null;
    }

    /**
     * Delegates to DependencyParser.bfsTraversal from the given node, using that node's own
     * session.
     */
    public static List<Node> getAllDependencies(Node rootNode) throws Exception {
	DependencyParser parser = new DependencyParser(rootNode);
	return parser.bfsTraversal(rootNode.getSession());
    }

    /**
     * Collects every version label found in the histories of the map and its dependency nodes,
     * de-duplicated through a HashSet, so their order is not kept. A failure is logged, and the
     * labels gathered up to that point are returned without de-duplication, because that step runs
     * only after the loop.
     */
    public static List<String> getAllLabels(Session session, String sourcePath) {
	List<String> labels = new ArrayList<String>();
	try {
	    List<Node> nodes = BaselineUtils.getAllDependencies(session.getNode(sourcePath));
	    VersionManager vm = session.getWorkspace().getVersionManager();
	    Iterator<Node> node = nodes.iterator();
	    while (node.hasNext()) {
		Node nd = node.next();
		VersionHistory vh = vm.getVersionHistory(nd.getPath());
		labels.addAll(Arrays.asList(vh.getVersionLabels()));

	    }
	    HashSet<String> hs = new HashSet<String>();
	    hs.addAll(labels);
	    labels.clear();
	    labels.addAll(hs);
	} catch (Exception ex) {

	    log.debug("failed to fetch labels for map {}", sourcePath, ex);
	    log.error("Failed to fetch labels for ditamap");
	}
	return labels;
    }

    /**
     * Deletes the named baseline node through NodeUtils.deleteNode; the argument is the node name,
     * not the title.
     */
    public static void cleanup(Session session, String name, String sourcePath) {
	NodeUtils.deleteNode(session, sourcePath + "/jcr:content/metadata/baselines/" + name, true);
    }

    /**
     * Returns the node a baseline will be written to. In edit mode the baselineTitle argument is
     * taken as an existing node name, and that node is returned when present. Otherwise the
     * hierarchy is ensured and saved, a title clash throws ItemExistsException, and a new node
     * named from the title is added with its title and saved. The fallback name here is lowercase
     * baseline, unlike the Baseline used elsewhere.
     */
    public static Node getOrCreateBaselineNode(String sourcePath, String baselineTitle, Session session, Boolean isEdit)
	    throws RepositoryException, Exception {

	javax.jcr.Node publishConfig;
	publishConfig = session.getNode(sourcePath);
	final String baselineRelactivePath = "/jcr:content/metadata/baselines/".substring(1);
	if (isEdit) {
	    final String baselineHierarchy = NodeUrlUtil.appendPath(sourcePath, baselineRelactivePath);
	    final String baselinePath = NodeUrlUtil.appendPath(baselineHierarchy, baselineTitle);
	    if (session.nodeExists(baselinePath)) {
		return session.getNode(baselinePath);
	    }

	}
	String[] pathParts = "/jcr:content/metadata/baselines/".split("/");
	for (String pathPart : pathParts) {
	    if (pathPart.trim().length() > 0)
		publishConfig = publishConfig.hasNode(pathPart) ? publishConfig.getNode(pathPart)
			: publishConfig.addNode(pathPart);
	}
	// Saving here persists the hierarchy even when the title check below fails.
	session.save();

	Node baselineNode = publishConfig;

	if (titleExists(baselineNode, baselineTitle)) {
	    log.warn("baseline with title {} already exists  ", baselineTitle);
	    throw new javax.jcr.ItemExistsException("Baseline with title " + baselineTitle + " already exists.");
	}
	String baselineName = baselineTitle.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase();
	if (baselineName.isEmpty()) {
	    baselineName = "baseline";
	}
	int suffix = 1;
	String newName = baselineName;
	while (baselineNode.hasNode(newName) && suffix < 1000) {
	    newName = baselineName + Integer.toString(suffix++);
	}
	if (suffix == 1000) {
	    log.warn("invalid name {} ", baselineName);
	    throw new Exception("Invalid Name");
	}

	publishConfig = publishConfig.addNode(newName);
	publishConfig.setProperty("fmdita-baselineTitle", baselineTitle);
	session.save();
	return publishConfig;

    }

    /**
     * Children without fmdita-baselineTitle are skipped instead of making the scan throw, unlike
     * the title scan in createBaselineForGivenDateAndTime.
     */
    private static Boolean titleExists(Node baselineNode, String baselineTitle) throws RepositoryException {
	NodeIterator nodeIterator;
	nodeIterator = baselineNode.getNodes();
	while (nodeIterator.hasNext()) {
	    Node node = nodeIterator.nextNode();
	    if (node.hasProperty("fmdita-baselineTitle")
		    && node.getProperty("fmdita-baselineTitle").getValue().toString()
			    .equals(baselineTitle)) {

		return true;

	    }

	}
	return false;
    }

}
