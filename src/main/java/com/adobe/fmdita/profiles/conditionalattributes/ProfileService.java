/*
 * Keeps a static, synchronized cache of conditional profiles: a map from id to Profile and a trie
 * from path segments to the owning profile's id, both loaded by init from the children of
 * /var/dxml/conditionalprofiles. Reads and updates first ask CacheValidatorByRepo whether the
 * dxmlCacheLastUpdatedOn stamp on that folder still fits the time of the last load, and reload
 * when it does not. Updates stamp the folder, change the cache and the nodes together, and then
 * record a new load time. The merge methods build attribute lists from the global profile, the
 * profile of a path's closest assigned ancestor, a subject scheme document, or every folder a map
 * depends on.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileService {

  private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
  /**
   * Name of the profile node copied from /libs/fmdita/profiles/config when the profiles folder is
   * empty.
   */
  public static String DEFAULT_PROFILE_ID = "b2aad0a7-9079-e56c-1ed8-6fcababe8166";
  /**
   * Set by init to the first profile that builds from the repository; every path merge starts from
   * its attributes.
   */
  public static Profile GLOBAL_PROFILE;
  /**
   * Null until the first init; updateProfile moves it past the stamp it has just written, so this
   * instance's own change does not trigger a reload.
   */
  private static Calendar cacheInitializedAt;
  private static final String flagAbsPath = "/var/dxml/conditionalprofiles";
  private static SlingRepository slingRepository;
  private static final Gson gson = new Gson();
  private static LinkedHashMap<String, Profile> profiles;
  private static Trie<String> trie;

  /**
   * Initialize ProfileService cache with details of all Profiles under /var/dxml/conditionalprofiles.
   */
  public static synchronized void init(String sling_home, Session session, SlingRepository repository) throws Exception {
    // Everything is reset before loading, so a reload also drops profiles whose nodes have gone.
    profiles = new LinkedHashMap<>();
    GLOBAL_PROFILE = null;
    slingRepository = repository;
    trie = new Trie<String>();
    Node profiles_node = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "conditionalprofiles");
    // Saved before initDefaultProfile because a workspace copy acts on persisted content, not on
    // this session's pending changes.
    session.save();
    // With an empty folder the copied default becomes the only child, so it also ends up as
    // GLOBAL_PROFILE.
    initDefaultProfile(profiles_node, session);
    NodeIterator iter = profiles_node.getNodes();

    while (iter.hasNext()) {
      try {
        Node node = iter.nextNode();
        Profile profile = new Profile();
        profile.buildFromNode(node);
        // Stored errors are dropped before the create, which claims the profile's paths in the
        // trie and writes the node back with the new error string.
        profile.clearErrors();
        updateProfile("create", profile, session);
        if (GLOBAL_PROFILE == null)
          GLOBAL_PROFILE = profile;
      } catch (Exception e) {
        // A node that cannot be read or registered is skipped, and the rest still load.
        log.error("Unable to initialize profile due to", e);
        continue;
      }
    }

    cacheInitializedAt = Calendar.getInstance();
  }

  /**
   * Update the cache if the last updated time stored on the conditionalprofiles folder shows it is no longer valid
   * since cacheInitializedAt
   */
  private static synchronized void updateCacheIfInvalid(Session session) throws RepositoryException {
    boolean isCacheValid = CacheValidatorByRepo.isCacheValid(session, flagAbsPath, "dxmlCacheLastUpdatedOn",
        cacheInitializedAt);
    if (isCacheValid)
      return;
    log.info("Replenishing conditional attributes cache, last initialized at : {}",
        cacheInitializedAt == null ? null : cacheInitializedAt.getTime());
    try (final ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null)) {
      Session adminSession = loggedInState.getSession();
      init(UtilConstants.SLING_HOME, adminSession, slingRepository);
    } catch (Exception ex) {
      log.error("Exception while re-initializing cache", ex);
    }
  }

  /**
   * Get the profile assigned to the closest ancestor of the path
   */
  public static synchronized Profile getProfileByPath(String path, Session session) throws RepositoryException {
    updateCacheIfInvalid(session);
    // largestPrefix returns the entry for the longest leading run of segments that has one, so a
    // profile on /content/dam/docs also answers for /content/dam/docs/a/b.dita.
    JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
    if (obj == null) {
      throw new RepositoryException("Unable to fetch conditional attributes profile for path " + path
          + " Please check whether a Profile has been assigned");
    }
    Profile profile = null;
    // A missing id key, or an id no longer in the cache, leaves the result null instead of
    // throwing.
    try {
      String profileId = obj.getString("id");
      profile = ProfileService.getProfileById(profileId);
    } catch (Exception e) {

    }
    return profile;
  }

  public static Profile getProfileByPath(Node node) throws RepositoryException {
    return getProfileByPath(node.getPath(), node.getSession());
  }

  /**
   * Also used by Profile.initPaths to find the current owner of a path.
   */
  protected static synchronized Profile getProfileById(String id) {
    return profiles.get(id);
  }

  /**
   * Get all conditional Profiles stored in the repository as JSON
   */
  public static String getProfilesAsString(Session adminSession) throws Exception {
    // Reads the nodes directly instead of the cache, so saved error strings are part of the JSON.
    Node topNode = adminSession.getNode("/var/dxml/conditionalprofiles");
    NodeIterator iter = topNode.getNodes();
    List<Profile> profiles = new ArrayList<Profile>();

    while (iter.hasNext()) {
      Profile profile = new Profile();
      profile.buildFromNode(iter.nextNode());
      profiles.add(profile);
    }
    return gson.toJson(profiles.toArray(new Profile[profiles.size()]));
  }

  public static synchronized String updateProfile(String mode, String json, Session session) throws Exception {
    Profile profile = gson.fromJson(json, Profile.class);
    // The cache is refreshed before the change so that the change applies to the latest stored
    // profiles.
    updateCacheIfInvalid(session);
    try {
      profile.clearErrors();
      // The folder is stamped before the change and cacheInitializedAt after it, so any cache
      // loaded before the stamp counts as stale while this one stays valid.
      CacheValidatorByRepo.updateTimeStamp(session, flagAbsPath, "dxmlCacheLastUpdatedOn", Calendar.getInstance());
      updateProfile(mode, profile, session);
      cacheInitializedAt = Calendar.getInstance();
    } catch (Exception e) {
      // The error is recorded on the parsed profile and rethrown, so the servlet answers with its
      // error response.
      profile.errors += e;
      throw e;
    }

    // Returns every stored profile, not only the changed one.
    return getProfilesAsString(session);
  }

  public static synchronized void updateProfile(String mode, Profile profile, Session session) throws Exception {
    // The id becomes a node name, so it is checked before any mode runs; an unknown mode then does
    // nothing.
    checkProfileId(profile.id);
    switch (mode) {
    case "create":
    // Create and duplicate act alike; with an id that already exists, getOrAddNode reuses its node
    // and the cached entry is replaced.
    case "duplicate":
      profile.initPaths(trie, session);
      profiles.put(profile.id, profile);
      profile.serializeToNode(session.getNode("/var/dxml/conditionalprofiles"));
      break;
    case "delete":
      // Deletion works from the cached profile, so only the id of the incoming one matters.
      Profile p = profiles.get(profile.id);
      if (p == null)
        throw new Exception("Profile with id " + profile.id + " not found");
      p.clearPaths(trie, session);
      p.removeNode(session);
      profiles.remove(profile.id);
      break;
    case "edit":
      p = profiles.get(profile.id);
      if (p == null)
        throw new Exception("Profile with id " + profile.id + " not found");

      // Old paths are freed before the new ones are claimed, so a path dropped by the edit no
      // longer maps to this profile.
      p.clearPaths(trie, session);
      profile.initPaths(trie, session);
      profiles.put(profile.id, profile);
      if (profile.id.equals(GLOBAL_PROFILE.id))
        GLOBAL_PROFILE = profile;
      profile.serializeToNode(session.getNode("/var/dxml/conditionalprofiles"));
      break;
    default:
      break;
    }
  }

  /**
   * A profile id is stored as the name of a direct child node of /var/dxml/conditionalprofiles
   */
  private static void checkProfileId(String id) throws RepositoryException {
    // Rejecting slashes and the dot names keeps the id to a single child name, so it cannot point
    // at the folder itself, its parent or a deeper node.
    if (id == null || id.isEmpty() || id.contains("/") || id.equals(".") || id.equals("..")) {
      throw new RepositoryException("Invalid profile id " + id);
    }
  }

  /**
   * if "/var/dxml/conditionalprofiles" does not have any profiles, copy in the default one
   */
  private static void initDefaultProfile(Node profiles_node, Session session) throws Exception {
    if (!profiles_node.getNodes().hasNext()) { // only copy if there are no profile nodes
      session.getWorkspace().copy("/libs/fmdita/profiles/config/" + ProfileService.DEFAULT_PROFILE_ID,
          profiles_node.getPath() + "/" + ProfileService.DEFAULT_PROFILE_ID);
    }
  }

  /**
   * get a merged profile containing information from the global profile and the profile of the given path
   */
  public static List<Attribute> getMergedProfileFromPath(String path, Session session) throws Exception {
    Profile profile = null;
    try {
      profile = getProfileByPath(path, session);
    } catch (RepositoryException e) {
      log.info("No local profile defined for path " + path);
    }
    List<Attribute> res = new ArrayList<Attribute>();
    // Global attributes go in first, so their names keep the first positions and their values come
    // first when a local attribute has the same name.
    Attribute[] global_atts = GLOBAL_PROFILE.attributes;
    Attribute global, local;
    // A path without an assigned profile, or whose lookup returned null, adds nothing beyond the
    // global attributes.
    Attribute[] local_atts = profile == null ? new Attribute[0] : profile.attributes;
    Map<String, Attribute> map = new LinkedHashMap<String, Attribute>();
    for (int i = 0; i < global_atts.length; i++) {
      global = global_atts[i];
      map.put(global.name, mergeWithMap(global, map));
    }

    for (int i = 0; i < local_atts.length; i++) {
      local = local_atts[i];
      map.put(local.name, mergeWithMap(local, map));

    }
    for (String name : map.keySet()) {
      res.add(map.get(name));
    }
    return res;
  }

  /**
   * Method to merge an attribute with an existing attribute in map (if any)
   */
  public static Attribute mergeWithMap(Attribute attr, Map<String, Attribute> map) {
    // Example: a stored platform with values win and mac, merged with a platform of mac and linux,
    // gives win, mac, linux, with repeats judged by ValueLabel equality.
    Attribute frommap = map.get(attr.name);
    if (frommap == null) {
      return new Attribute(attr.name, attr.values);
    }
    Set<ValueLabel> vals = new LinkedHashSet<ValueLabel>();
    vals.addAll(Arrays.asList(frommap.values));
    vals.addAll(Arrays.asList(attr.values));
    return new Attribute(attr.name, vals.toArray(new ValueLabel[vals.size()]));
  }

  /**
   * Method to merge profiles on node path and on corresponding subject-scheme-doc
   */
  public static List<Attribute> getMergedProfiles(String path, String docPath, Session session) {
    List<Attribute> pathProfiles = new ArrayList<Attribute>();
    // Each source fails on its own: its error is logged and it contributes an empty list.
    try {
      pathProfiles = getMergedProfileFromPath(path, session);
    } catch (Exception e) {
      log.error("Error in fetching profiles from Path. ", e.getMessage());
    }
    List<Attribute> docProfiles = new ArrayList<Attribute>();
    try {
      if (docPath != null) {
        docProfiles = getProfilesFromSubjectSchemeDoc(docPath, session);
      }
    } catch (RepositoryException e) {
      log.error("Couldn't locate subject scheme document in repository. ", e.getMessage());
    } catch (Exception e) {
      log.error("Error in fetching profiles from Subject Scheme document.");
    }
    List<Attribute> mergedProfiles = new ArrayList<Attribute>();
    // Unlike the path merge, this map is a HashMap, so the order of attribute names in the result
    // is not the input order.
    Map<String, Attribute> map = new HashMap<String, Attribute>();
    for (Attribute attr : pathProfiles) {
      map.put(attr.getName(), mergeWithMap(attr, map));
    }
    for (Attribute attr : docProfiles) {
      map.put(attr.getName(), mergeWithMap(attr, map));
    }
    for (String name : map.keySet()) {
      mergedProfiles.add(map.get(name));
    }

    return mergedProfiles;
  }

  /**
   * This method extracts attributes and associated values from subject scheme doc. A list of attributes(list of values,
   * label of values) is returned.
   */
  public static List<Attribute> getProfilesFromSubjectSchemeDoc(String docPath, Session session) throws Exception {
    // Enumeration definitions become attributes one for one; repeated attribute names are left for
    // the caller's merge.
    Node docNode = session.getNode(docPath);
    SubjectSchemeDocument document = new SubjectSchemeDocument(docNode);
    List<EnumerationDef> enumDefs = document.getEnumerationDefinitions();
    List<Attribute> docProfiles = new ArrayList<Attribute>();
    for (EnumerationDef enumDef : enumDefs) {
      docProfiles.add(convertEnumdefToAttribute(enumDef));
    }

    return docProfiles;
  }

  /**
   * Method to convert EnumerationDef objects to Attribute type
   */
  public static Attribute convertEnumdefToAttribute(EnumerationDef enumDef) {
    List<SubjectDef> values = enumDef.getApplicableValues();
    List<ValueLabel> list = new ArrayList<ValueLabel>();
    for (SubjectDef value : values) {
      String label = value.getTitle();
      // Every value key of a subject gets the subject's title as its label, so a subject with two
      // keys yields two pairs with the same label.
      for (String key : value.getValues()) {
        list.add(new ValueLabel(key, label));
      }
    }

    ValueLabel[] valueLabels = new ValueLabel[list.size()];
    valueLabels = list.toArray(valueLabels);
    return new Attribute(enumDef.getAttributeName(), valueLabels);
  }

  public static List<Attribute> getMergedProfileForDitamap(String sourcePath, Session session) {
    List<Attribute> res = new ArrayList<Attribute>();
    try {
      DependencyParser parser = new DependencyParser(session.getNode(sourcePath));
      // Each dependency is looked up through its parent folder, and the set keeps each folder
      // once.
      List<javax.jcr.Node> dependencies = parser.bfsTraversal(session);
      HashSet<String> parentPaths = new HashSet<String>();

      for (javax.jcr.Node dependency : dependencies) {
        parentPaths.add(dependency.getParent().getPath());
      }
      Attribute global;
      Attribute[] global_atts = GLOBAL_PROFILE.attributes;
      Map<String, Attribute> map = new LinkedHashMap<String, Attribute>();
      for (int i = 0; i < global_atts.length; i++) {
        global = global_atts[i];
        map.put(global.name, mergeWithMap(global, map));
      }
      Attribute local;
      Attribute[] local_atts;
      Profile profile = null;
      // Folders without a profile are skipped; folder order follows the HashSet, which decides
      // where new attribute names land.
      for (String path : parentPaths) {
        try {
          profile = getProfileByPath(path, session);
        } catch (RepositoryException e) {
          log.info("No local profile defined for path " + path);
          continue;
        }
        local_atts = profile == null ? new Attribute[0] : profile.attributes;

        for (int i = 0; i < local_atts.length; i++) {
          local = local_atts[i];
          map.put(local.name, mergeWithMap(local, map));
        }
      }
      // res is filled only here, so a failure anywhere above returns an empty list.
      for (String name : map.keySet()) {
        res.add(map.get(name));
      }

    } catch (Exception e) {
      log.error("Failed while fething profiles for ditamap. ", e.getMessage());
    }
    return res;
  }

}
