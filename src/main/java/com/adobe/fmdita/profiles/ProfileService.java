/*
 * Keeps an in-memory cache of processing profiles loaded from the repository node
 * /var/dxml/profiles, plus a trie that maps content path segments to the profile assigned there.
 * init empties the local profiles folder, moves the fixed-id profile node to the front and replays
 * every stored node through updateProfile in create mode. Lookups and JSON edits first compare a
 * repository timestamp with cacheInitializedAt and rerun init when the repository copy is newer.
 * updateProfile builds or shares schema and ditaot builds, keeps the trie, map and repository node
 * in step, and the JSON path stamps the repository so other caches reload.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Class to maintain state of all profiles, and provide methods to
 * execute profile specific operations
 */
public class ProfileService {
    /**
     * Set to the first profile that loads successfully in init, which is normally the fixed-id
     * node because initDefaultProfile moves it to the front; edit replaces it when the edited id
     * matches.
     */
    public static Profile DEFAULT_PROFILE;
    private static final Gson gson = new Gson();
    /**
     * Insertion order follows the order nodes were loaded or created, so the reuse loops in
     * updateProfile scan older profiles first; rebuilt from scratch on every init.
     */
    private static LinkedHashMap<String, Profile> profiles; //Profiles id to object
    /**
     * Parent of every stored profile node and holder of the dxmlCacheLastUpdatedOn timestamp used
     * to detect changes made elsewhere.
     */
    private static final String flagAbsPath = "/var/dxml/profiles";
    /**
     * Time this cache last matched the repository; set at the end of init and after each
     * successful JSON update.
     */
    private static Calendar cacheInitializedAt;
    private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
    /**
     * Folder under sling home used for builds when a profile has no profilePath of its own;
     * emptied on every init.
     */
    public static String PROFILES_LOCAL_PATH;
    /**
     * Keyed by path segments; each value is a JSON object whose id field names the profile
     * assigned at that path.
     */
    private static Trie<String> trie; //For path-> profile
    private static SlingRepository slingRepository;

    /*
     *  Inits the profile service with default profile and user defined profiles
     */
    public static void init(String sling_home, Session session, SlingRepository repository) throws Exception{
        log.info("Initing profiles in Profile service");
        profiles = new LinkedHashMap<>();
        UtilConstants.SLING_HOME = sling_home;
        DEFAULT_PROFILE = null;
        slingRepository = repository;

        //trie for unique path -> profile mapping
        trie = new Trie<>();

        //init live profiles location
        PROFILES_LOCAL_PATH = FilenameUtils.concat(sling_home, "profiles");

        //Clean up the live profiles location
        ProfileUtils.cleanUp(PROFILES_LOCAL_PATH);


        Node fmdita = JcrUtils.getOrAddNode(session.getNode("/var"), "dxml");
        Node profiles_node = JcrUtils.getOrAddNode(fmdita, "profiles");
        //Ensure the default profile node comes first
        initDefaultProfile(profiles_node, session);

        //Create profiles
        NodeIterator iter = profiles_node.getNodes();
        // A failure on one node is logged and skipped, so one broken profile does not stop the
        // rest from loading.
        while(iter.hasNext()) {
            try {
                Node node = iter.nextNode();
                Profile profile = new Profile();
                profile.buildFromNode(node);
                // Errors from an earlier run are not carried over, and the three cleanUp calls run
                // before the create replay.
                profile.clearErrors(); //Clear ephemeral errors
                profile.schema.cleanUp();
                profile.ditaot.cleanUp();
                profile.nodejs.cleanUp();
                updateProfile("create", profile, session);
                // If the fixed-id node fails to load, the next profile that succeeds becomes the
                // default instead.
                if(DEFAULT_PROFILE == null)
                    DEFAULT_PROFILE = profile;
            }catch(Exception e){
                log.warn("Error: Unable to initialize profile due to", e);
            }
        }
        log.info("Completed initing profiles in Profile service");
        cacheInitializedAt = Calendar.getInstance();
    }

    @SuppressWarnings("unchecked")
    public static synchronized Profile getProfileByPath(String path,Session session) throws RepositoryException {

        updateCacheIfInvalid(session);
        // The path is split on '/' into segments for the trie query; a null result means no
        // assigned profile matches and is reported as an error.
        JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
        if (obj == null)
            throw new RepositoryException("Unable to fetch profile for path " + path + " Please check whether a Profile has been assigned");
        String profileId = null;
        Profile p = null;
        // A missing id field or an id absent from the map yields null rather than an exception, so
        // callers must handle a null profile.
        try {
            profileId = (String) obj.getString("id");
            p =  getProfileById(profileId);
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * A stale cache is rebuilt by rerunning init under a fresh service-user session; a failed
     * rebuild is only logged and the caller continues with whatever state init left.
     */
    private static synchronized void updateCacheIfInvalid(Session session) throws  RepositoryException {
        if(!CacheValidatorByRepo.isCacheValid(session, flagAbsPath,  "dxmlCacheLastUpdatedOn" , cacheInitializedAt)){
            log.info("Replenishing dita profile cache, last initialized at : {}",cacheInitializedAt == null ? null : cacheInitializedAt.getTime());
            try(ClosableState loggedInState =
                        new ClosableState("fmdita-serviceuser",slingRepository, null)){
                Session adminSession = loggedInState.getSession();
                ProfileService.init(UtilConstants.SLING_HOME,adminSession,slingRepository);
            }catch (Exception ex){
                log.error("Error: Exception while re-initializing cache",ex);
            }
        }
    }

    /**
     * Returns profile of entity on given node
     */
    public static Profile getProfileByPath(Node node) throws RepositoryException {
        return getProfileByPath(node.getPath(), node.getSession());
    }

    protected static synchronized Profile getProfileById(String id) {
        return profiles.get(id);
    }

    /**
     * Reads straight from the repository rather than the cache, so the JSON lists every stored
     * node, including ones that failed to load in init; one node that fails to build makes the
     * whole call throw.
     */
    public static String getProfilesAsString(Session adminSession) throws Exception {
        Node topNode = adminSession.getNode(flagAbsPath);
        NodeIterator iter = topNode.getNodes();
        List<Profile> profiles = new ArrayList<>();
        while(iter.hasNext()) {
            Profile profile = new Profile();
            profile.buildFromNode(iter.nextNode());
            profiles.add(profile);
        }
        return gson.toJson(profiles.toArray(new Profile[profiles.size()]));
    }

    public synchronized static String updateProfile(String mode, String json, Session session) throws Exception{
        Profile profile = gson.fromJson(json, Profile.class);

        // reload cache if profiles were modified elsewhere
        updateCacheIfInvalid(session);

        // The repository stamp is written before the change and cacheInitializedAt right after it,
        // so this cache counts as current while other caches see a newer stamp and reload.
        try {
            profile.clearErrors(); //Clear ephemeral errors
            //update time-stamps
            CacheValidatorByRepo.updateTimeStamp(session,flagAbsPath,"dxmlCacheLastUpdatedOn",Calendar.getInstance());
            updateProfile(mode, profile, session);
            cacheInitializedAt = Calendar.getInstance();
        }catch (Exception e) {
            // The failure text is appended to this parsed profile's errors and the exception is
            // rethrown to the caller.
            profile.errors += e;
            throw e;
        }
        return getProfilesAsString(session);
    }

    /*
     * Builds, updates or deletes a profile depending on mode
     * (create, duplicate, edit, delete)
     */
    public synchronized static void updateProfile(String mode, Profile profile, Session session) throws Exception{
        // A null or empty profilePath sends builds to the local profiles folder, created if
        // absent; otherwise variables in the path are expanded.
        String inputProfilePath = profile.profilePath;
        // Only the profile with this fixed id gets a nodejs build, and initDefaultProfile orders
        // its node first.
        boolean isDefault = Objects.equals(profile.id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166");
        if (inputProfilePath == null || inputProfilePath.length() == 0){
            inputProfilePath = ProfileService.PROFILES_LOCAL_PATH;
            new File(inputProfilePath).mkdirs();
        }
        else inputProfilePath = ProfileUtils.expandVars(inputProfilePath);

        switch (mode) {
            case "duplicate":
            case "create":
                profile.initPaths(trie, session);
                // Reuse registers this profile as a dependent of every existing profile whose
                // profilePath and build hash match, with no early exit; a null hash skips matching
                // for that build. For example, if A and B share profilePath and schema hash 42, a
                // new C with reuse on is added to both A's and B's schema dependents.
                if (profile.reuse) {
                    /* Reuse an existing schema/ditaot build of another profile
                     * with the same path and the same hash
                     */
                    //Fetch hashes
                    Integer schemaHash = profile.schema.hash();
                    Integer ditaotHash = profile.ditaot.hash();
                    for (Map.Entry<String, Profile> e : profiles.entrySet()) {
                        Profile p = e.getValue();
                        //Register as dependent of profiles sharing the same path and hash
                        if (Objects.equals(p.profilePath, profile.profilePath)) {
                            if (schemaHash != null && !profile.schema.isBuilt && Objects.equals(p.schema.hash(), schemaHash)) {
                                p.schema.addDependent(profile);
                            }
                            if (ditaotHash != null && !profile.ditaot.isBuilt && Objects.equals(p.ditaot.hash(), ditaotHash)) {
                                p.ditaot.addDependent(profile);
                            }
                        }
                    }
                    //Now execute schema or dita if not built
                    if(!profile.schema.isBuilt)
                        profile.schema.execute(inputProfilePath, profile.id, session);
                    // isBuilt is read again after the loop, so execute runs only when the build is
                    // still not marked built at that point.
                    if(!profile.ditaot.isBuilt)
                        profile.ditaot.execute(inputProfilePath, profile.id, session);
                } else {
                    //If reuse is not selected, fresh update always
                    profile.schema.execute(inputProfilePath, profile.id, session);
                    profile.ditaot.execute(inputProfilePath, profile.id, session);
                }
                if(isDefault && !profile.nodejs.isBuilt) {
                    profile.nodejs.execute(inputProfilePath, profile.id, session);
                }
                //Prepare meta-data for profile
                profile.lastModified = new Date().toString();
                // The map entry is replaced before the node is written, so a failure while
                // serializing leaves the cache already holding the new profile.
                profiles.put(profile.id, profile);
                //write profile to node
                profile.serializeToNode(session.getNode(flagAbsPath));
                break;

            case "edit":
                // Edit needs the profile to exist in the cache; the incoming object replaces it,
                // and builds are moved from or released on the stored copy.
                Profile storedProfile = profiles.get(profile.id);
                if (storedProfile != null) { // modify
                    // Old trie entries are removed before the new ones are added, so paths the
                    // edit drops stop pointing at this profile.
                    storedProfile.clearPaths(trie, session);
                    profile.initPaths(trie, session);

                    if (profile.reuse) {
                        Integer schemaHash = profile.schema.hash();
                        Integer ditaotHash = profile.ditaot.hash();
                        for (Map.Entry<String, Profile> e : profiles.entrySet()) {
                            Profile temp = e.getValue();
                            if (schemaHash != null && !profile.schema.isBuilt && Objects.equals(temp.profilePath, profile.profilePath) && Objects.equals(temp.schema.hash(), schemaHash)) {
                                // Builds are compared by identity: when the match is a different
                                // object, the stored build is released and the new profile depends
                                // on the other one; when it is the stored build itself, the new
                                // profile takes it over without rebuilding.
                                if (temp.schema != storedProfile.schema) {
                                    //Another profile's build matches, depend on it
                                    storedProfile.schema.removeDependent();
                                    storedProfile.schema = null;
                                    temp.schema.addDependent(profile);
                                } else {
                                    //Take over the stored build
                                    profile.schema = storedProfile.schema;
                                    storedProfile.schema = null;
                                }
                            }
                            if (ditaotHash != null && !profile.ditaot.isBuilt && Objects.equals(temp.profilePath, profile.profilePath) && Objects.equals(temp.ditaot.hash(), ditaotHash)) {
                                if (temp.ditaot != storedProfile.ditaot) {
                                    storedProfile.ditaot.removeDependent();
                                    storedProfile.ditaot = null;
                                    temp.ditaot.addDependent(profile);
                                } else {
                                    //Take over the stored build
                                    profile.ditaot = storedProfile.ditaot;
                                    storedProfile.ditaot = null;
                                }
                            }
                        }
                        // A build still not marked built after matching releases what the stored
                        // copy holds and is built fresh.
                        if (!profile.schema.isBuilt) {
                            storedProfile.schema.removeDependent();
                            storedProfile.schema = null;
                            profile.schema.execute(inputProfilePath, profile.id, session);
                        }
                        if (!profile.ditaot.isBuilt) {
                            storedProfile.ditaot.removeDependent();
                            storedProfile.ditaot = null;
                            profile.ditaot.execute(inputProfilePath, profile.id, session);
                        }
                    } else {
                        storedProfile.schema.removeDependent();
                        storedProfile.schema = null;
                        storedProfile.ditaot.removeDependent();
                        storedProfile.ditaot = null;
                        profile.schema.execute(inputProfilePath, profile.id, session);
                        profile.ditaot.execute(inputProfilePath, profile.id, session);
                    }
                    // The nodejs build moves from the stored copy to the new object and runs only
                    // if it is not built yet.
                    if(isDefault) {
                        profile.nodejs = storedProfile.nodejs;
                        storedProfile.nodejs = null;
                        if(!profile.nodejs.isBuilt) {
                            profile.nodejs.execute(inputProfilePath, profile.id, session);
                        }
                    }
                    //Prepare meta-data for profile
                    profile.lastModified = new Date().toString();
                    profiles.put(profile.id, profile);

                    //Update default profile
                    if(profile.id.equals(DEFAULT_PROFILE.id)) {
                        DEFAULT_PROFILE = profile;
                    }
                    //Now write profile Node again with updated values
                    profile.serializeToNode(session.getNode(flagAbsPath));
                } else {
                    throw new Exception("Profile with id " + profile.id + " not found");
                }
                break;

            case "delete":
                // Delete releases the trie entries, both shared builds and the nodejs build,
                // removes the repository node and only then drops the cache entry; an unknown id
                // throws instead.
                Profile p = profiles.get(profile.id);
                if (p != null) { // delete
                    p.clearPaths(trie, session);
                    p.schema.removeDependent();
                    p.schema = null;
                    p.ditaot.removeDependent();
                    p.ditaot = null;
                    p.nodejs.cleanUp();
                    p.nodejs = null;
                    //Delete the node Too
                    p.removeNode(session);
                    profiles.remove(profile.id);
                } else {
                    throw new Exception("Profile with id " + profile.id + " not found");
                }
                break;

        }

    }


    /*
     * Ensures DEFAULT profile is first
     */
    private static void initDefaultProfile(Node profiles_node, Session session) throws Exception {
        // Takes the first child in current order; with no children nextNode throws, orderBefore
        // needs a child named with the fixed id, and the new order is saved at once.
        final Node FIRST_PROFILE_NODE = profiles_node.getNodes().nextNode();
        if(!FIRST_PROFILE_NODE.getName().equals("b1aad0a7-9079-e56c-1ed8-6fcababe8166")){
            profiles_node.orderBefore("b1aad0a7-9079-e56c-1ed8-6fcababe8166", FIRST_PROFILE_NODE.getName());
            session.save();
        }
    }

}
