/*
 * Keeps an in-memory cache of document-state profiles keyed by id, plus a trie that maps
 * repository paths to the owning profile's id; both are rebuilt from the nodes under
 * /var/dxml/states. init loads every stored node, first copying a default profile from config when
 * there are none, and passes each one through updateProfile in create mode. Path lookups and
 * updates first check a repository timestamp and run init again when the cache is stale, and
 * updates write that timestamp. The class also reads and writes docstate metadata on assets and
 * works out which states a user may move each asset to.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document State profile service
 *
 */
public class ProfileService
{
    private static final Logger log = LoggerFactory.getLogger(ProfileService.class);
    /**
     * Fixed id of the profile that initDefaultProfile copies from the config tree when no profile
     * is stored yet.
     */
    public static String DEFAULT_PROFILE_ID = "b3aad0a7-9079-e56c-1ed8-6fcababe8166";

    private static final String ADMIN_GROUP = "administrators";


    /**
     * Set to the first profile read during init. Replaced on edit when the edited profile has the
     * same id.
     */
    public static Profile GLOBAL_PROFILE;

    /**
     * Insertion-ordered map from id to profile, which getProfileById and the update modes read and
     * change.
     */
    private static LinkedHashMap<String, Profile> profiles;
	/**
	 * Time the cache was last built or updated. The repository validator compares it with the
	 * stored timestamp to decide whether the cache is stale.
	 */
	private static Calendar cacheInitializedAt;
	private static final String flagAbsPath = "/var/dxml/states";
    private static final Gson gson = new Gson();
    /**
     * Keys are path segments split on the slash, and each value is a JSON object holding the
     * owning profile's id.
     */
    private static Trie<String> trie;
	/**
	 * Kept from init so that a later refresh can open its own service-user session.
	 */
	private static SlingRepository slingRepository;

    /**
     * Initialize service, recreate the caches and populate using data in the JCR
     * 
     * @param sling_home
     * @param session
     * @throws Exception
     */
	public synchronized static void init(String sling_home, Session session, SlingRepository repository) throws Exception
    {
        // New structures are assigned before loading, so a rebuild drops every earlier entry, even
        // if the load then fails.
        profiles = new LinkedHashMap<String, Profile>();
		GLOBAL_PROFILE = null;
		trie = new Trie<>();
		slingRepository = repository;
        // Creates the states container on first run. It is saved at once so the workspace copy in
        // initDefaultProfile has a persisted parent.
        Node profiles_node = JcrUtils.getOrAddNode(session.getNode("/var/dxml"), "states");
        session.save();

        // Init from default path
        initDefaultProfile(profiles_node, session);

        // Open all profiles
        NodeIterator iter = profiles_node.getNodes();
        while(iter.hasNext()) {

            // A broken node is logged and skipped, so one bad profile does not stop the others
            // from loading.
            try {

                // Create a profile from node and a map from the paths
                Node node = iter.nextNode();
                Profile profile = new Profile();
                profile.buildFromNode(node);
                // Errors saved on the node from an earlier run are discarded before the profile is
                // registered again.
                profile.clearErrors();
                // The global profile becomes the first child returned by the node iterator.
                if(GLOBAL_PROFILE == null) {
                    GLOBAL_PROFILE = profile;
                }
                // Create mode claims the profile's paths in the trie, caches the profile and
                // writes the node back. A path listed by two stored profiles is therefore removed
                // from the stored paths of the one loaded first.
                updateProfile("create", profile, session);

            } catch (Exception e) {
                log.warn("Error: Unable to initialize profile due to", e);
            }
        }
        // Stamped after loading, so the validator measures later repository changes against the
        // end of this rebuild.
        cacheInitializedAt = Calendar.getInstance();
	}
	/**
	 * Called from synchronized static methods. init also locks on this class, so calling it from
	 * here re-enters the lock the caller already holds. The caller's session is used only for the
	 * validity check, and the rebuild runs on a new service-user session that the try block
	 * closes.
	 */
	private static void updateCacheIfInvalid(Session session) throws RepositoryException {
		if (CacheValidatorByRepo.isCacheValid(session, flagAbsPath, "dxmlCacheLastUpdatedOn", cacheInitializedAt))
			return;
		log.info("Replenishing states profile cache, last initialized at : {}", cacheInitializedAt == null ? null : cacheInitializedAt.getTime());
		try(ClosableState loggedInState = new ClosableState("fmdita-serviceuser", slingRepository, null)) {
			Session adminSession = loggedInState.getSession();
			init(UtilConstants.SLING_HOME, adminSession, slingRepository);
		} catch (Exception ex) {
			// Refresh failures are only logged, and the caller carries on with the structures left
			// in place.
			log.error("Error: Exception while re-initializing cache", ex);
		}
	}

    /**
     * Get profile by path
     * 
     * @param path
     * @param session
     * @return
     * @throws RepositoryException
     */
    public synchronized static Profile getProfileByPath(String path, Session session) throws RepositoryException
    {
		updateCacheIfInvalid(session);
        // The path is split on slashes and looked up in the trie. When there is no matching entry,
        // the call fails with an exception asking for a profile to be assigned.
        JSONObject obj = trie.largestPrefix(MiscUtils.split(path, "/"));
        if (obj == null) {
            throw new RepositoryException("Unable to fetch states profile for path " + path +" Please check whether a Profile has been assigned");
        }

        Profile profile = null;
        try
        {
            // A malformed entry or a failed lookup gives null instead of an exception, and so does
            // an id that is no longer in the map.
            String profileId = obj.getString("id");
            profile = getProfileById(profileId);
        }
        catch (Exception e) {
            
        }
        return profile;
    }
    /**
     * Overload that uses the node's own path and session.
     */
    public static Profile getProfileByPath(Node node) throws RepositoryException {
		return getProfileByPath(node.getPath(), node.getSession());
	}

    /**
     * Get profile instance by profile ID
     * 
     * @param id
     * @return
     */
	protected static Profile getProfileById(String id)
    {
        // Returns null for an unknown id.
        return profiles.get(id);
    }

    /**
     * Get all profiles as a string
     * 
     * @param adminSession
     * @return
     * @throws Exception
     */
    public static String getProfilesAsString(Session adminSession) throws Exception {
        // Reads straight from the repository rather than the cache, so the result reflects the
        // stored nodes even when the cache is stale. One unreadable node makes the whole call
        // throw.
        Profile profile;

        // Get nodes from JCR
        Node topNode = adminSession.getNode(flagAbsPath);
        NodeIterator iter = topNode.getNodes();

        // Prepare list of profiles
        List<Profile> profiles = new ArrayList<Profile>();
        while (iter.hasNext())
        {
            profile = new Profile();
            profile.buildFromNode(iter.nextNode());
            profiles.add(profile);
        }

        // Convert profiles to a string
        return gson.toJson(profiles.toArray(new Profile[profiles.size()]));
    }

    /**
     * Create, edit or delete an profile using a JSON string
     * 
     * @param mode
     * @param json
     * @param session
     * @return
     * @throws Exception
     */
    public synchronized static String updateProfile(String mode, String json, Session session) throws Exception
    {
        // The caller's JSON is turned into a new Profile by Gson. Unknown fields are ignored, and
        // fields missing from the JSON stay null or keep their initial values.
        Profile profile = gson.fromJson(json, Profile.class);
		updateCacheIfInvalid(session);
		try {
			profile.clearErrors();
			// The repository timestamp is written before the change, so other cache holders see
			// the cache as stale. cacheInitializedAt is then set after the change, so this
			// instance does not rebuild over its own update.
			CacheValidatorByRepo.updateTimeStamp(session, flagAbsPath, "dxmlCacheLastUpdatedOn", Calendar.getInstance());
			updateProfile(mode, profile, session);
			cacheInitializedAt = Calendar.getInstance();
		} catch (Exception e) {
			// Failures are returned inside the reply JSON instead of being thrown, next to any
			// errors that initPaths appended.
			profile.errors += e;
		}


        return gson.toJson(profile);
    }

    /**
     * Manage profiles
     * 
     * @param mode
     * @param profile
     * @param session
     * @throws Exception
     */
    public synchronized static void updateProfile(String mode, Profile profile, Session session)
       throws Exception
    {
        Profile p;
        // A mode that matches no case changes nothing.
        switch (mode)
        {
            case "create":
            // duplicate behaves exactly like create. If the id already exists, getOrAddNode reuses
            // that node and overwrites it.
            case "duplicate":

                // Paths are claimed before the profile is cached and saved, so any path held by
                // another profile is taken from it first.
                profile.initPaths(trie, session);
                profiles.put(profile.id, profile);
                profile.serializeToNode(session.getNode(flagAbsPath));
               
                break;
                
            case "edit":

                // Get profile by ID
                p = profiles.get(profile.id);
                // Edit requires a cached profile with the same id. Its old paths are cleared from
                // the trie before the new ones are claimed, so paths dropped by the edit no longer
                // resolve to this profile.
                if (p==null)
                    throw new Exception("Profile with id " + profile.id + " not found");

                // Clear out paths from the cache (trie)
                p.clearPaths(trie, session);

                // Add to trie cache and save
                profile.initPaths(trie, session);
                profiles.put(profile.id, profile);

                //if global profile then update
                if (profile.id.equals(GLOBAL_PROFILE.id)){
                    // Keeps the global profile pointing at the current object for this id.
                    GLOBAL_PROFILE = profile;
                }

                // Same parent path as flagAbsPath.
                profile.serializeToNode(session.getNode("/var/dxml/states"));
                            
                break;

            case "delete":
                p = profiles.get(profile.id);
                if (p==null)
                    throw new Exception("Profile with id " + profile.id + " not found");

                // Trie entries are removed first and the stored node second. If removeNode throws,
                // the profile stays in the map, but its paths no longer resolve to it.
                p.clearPaths(trie, session);
                p.removeNode(session);
                profiles.remove(profile.id);
                break;
        }
    }

    /**
     * Import initial default states profile
     * 
     * @param profiles_node
     * @param session
     * @throws Exception
     */
    private static void initDefaultProfile(Node profiles_node, Session session)throws Exception
    {
        // init the default profile if there is nothing
        if (!profiles_node.getNodes().hasNext())
        {
            // copy from config
            session.getWorkspace().copy(
                    "/libs/fmdita/profiles/config/" + DEFAULT_PROFILE_ID,
                    profiles_node.getPath() + "/" + DEFAULT_PROFILE_ID);
        }
    }

    /**
     * Set the document state on an array of paths
     * 
     * @param paths
     * @param docstate
     * @param adminSession
     * @throws PathNotFoundException
     * @throws RepositoryException
     */
    public static void setdocstates(String[] paths, String docstate, Session adminSession) throws PathNotFoundException,RepositoryException
    {
		// Saves right away.
		setdocstates(paths, docstate, adminSession, true);
    }
	/**
	 * Each path must have a jcr:content/metadata node below it. A missing node throws before the
	 * save, leaving earlier changes from this call unsaved in the session. Passing save as false
	 * lets a caller group several calls into one save.
	 */
	public static void setdocstates(String[] paths, String docstate, Session adminSession, boolean save) throws PathNotFoundException,RepositoryException
	{
		for(String path: paths)
		{
			Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
			node.setProperty("docstate",docstate);
		}
		if(save)
			adminSession.save();
	}

    /**
     * Get the document state info of paths for the given user and the valid doc states 
     * 
     * @param paths
     * @param userid
     * @param adminResolver
     * @return
     * @throws Exception
     */
	public static JSONObject getdocstateinfo(String[] paths, String userid, ResourceResolver adminResolver) throws JSONException, javax.jcr.ValueFormatException, javax.jcr.PathNotFoundException, javax.jcr.RepositoryException{
    	// The session and the user manager both come from the resolver passed in. userid only
    	// selects whose rights are judged.
    	Session adminSession=adminResolver.adaptTo(Session.class);
    	UserManager usermanager=adminResolver.adaptTo(UserManager.class);
    	Authorizable userauth = usermanager.getAuthorizable(userid);
      JSONObject res=new JSONObject();

    	for(String path:paths){
			JSONObject pathObj=new JSONObject();
            Node node = adminSession.getNode(path).getNode("jcr:content/metadata");
            // Paths that have no docstate property are left out of the result.
            if(node.hasProperty("docstate"))
            {
              	String docstate = node.getProperty("docstate").getString();
				
				pathObj.put("currentstate", docstate);

				// Throws a RepositoryException when no profile is assigned to the path.
				Profile p = getProfileByPath(path, adminSession);
				
				JSONArray allowedstates = new JSONArray();
				// Members of the administrators group may move to any state in the profile. Other
				// users may move only along transitions that leave the current state.
				if(((Group)usermanager.getAuthorizable(ADMIN_GROUP)).isMember(userauth)){
					pathObj.put("allowedstates", p.states);
				}else{
					for(Transitions transition: p.transitions){
						if(transition.from.equals(docstate)){
							boolean allowed=false;
							// A transition with no groups is open to everyone. Otherwise the user
							// must belong to one of the listed groups or be one of the listed
							// users.
							if(transition.groups != null && transition.groups.length != 0){
								for(String group:transition.groups){
									Authorizable auth=usermanager.getAuthorizable(group);
									// skip groups or users that no longer exist
									if(auth == null)
										continue;
									if(auth.isGroup()){
										Group grp=(Group)auth;
										if(grp.isMember(userauth))
										{
											allowed=true;break;
										}
									}else{
										// Entries that are not groups are users, matched by id.
										if(auth.getID().equals(userauth.getID()))
										{
											allowed=true;break;
										}
									}
								}
							}else
								allowed=true;
							// Duplicates are kept, so two transitions from here to the same state
							// add it twice.
							if(allowed)
								allowedstates.put(transition.to);
						}
					}
					pathObj.put("allowedstates", allowedstates);
				}
				
				if(p.end != null)
					pathObj.put("end", p.end);
				if(p.start != null)
					pathObj.put("start", p.start);
				
				// Example result:
				// {"/a/b.xml":{"currentstate":"Draft","allowedstates":["Review"],"end":"Done","start":"Draft"}}.
				res.put(path,pathObj);
			}
              
        }
      
      	return res; 
    }
}
