/*
 * Holds one document-state profile: its id, name, assigned repository paths, start and end states,
 * allowed states, transitions, and an accumulated error string. buildFromNode reads these values
 * from a JCR node. serializeToNode writes them back under a child node named by id, storing the
 * transitions as a multi-valued property of Gson JSON strings. initPaths registers each path in a
 * shared trie that maps to this id, first removing the path from the profile that held it, both in
 * the cache and in its stored node. clearPaths undoes only the trie entries, and failures in both
 * path methods are appended to errors rather than thrown.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.profiles.ProfileUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

/**
 * Document State Profile container
 *
 */
public class Profile {

	/**
	 * Property names tried in this order when reading the end state. A node that has only endS
	 * still gets an end, but serializeToNode always writes it back under end.
	 */
	static final String END_PROPERTY_NAME = "end";
	static final String END_ALT_PROPERTY_NAME ="endS";

    public String id;
	public String name;
	public String[] paths;
    public String start;
    public String end;
    public String[] states;
	public Transitions[] transitions;
    /**
     * Grows by string concatenation in initPaths and clearPaths, and returns to empty only through
     * clearErrors.
     */
    public String errors = "";
    /**
     * Because the field is transient, Gson leaves this helper out of the JSON when it serializes a
     * Profile, as ProfileService does for its replies and listings.
     */
    public transient Gson gson = new Gson();

    /**
     * Create a profile from a JCR node
     * 
     * @param node
     * @throws Exception
     */
    public void buildFromNode(Node node) throws Exception {
    	// getProperty throws if id, name, start, states, paths, transitions or errors is missing.
    	// Fields assigned before the failure keep their new values.
    	this.id = node.getProperty("id").getString();
		this.name = node.getProperty("name").getString();
		this.transitions = getTransitionsFromNode(node);
		this.start = node.getProperty("start").getString();
		// The end state is optional. When neither property exists, end keeps its previous value,
		// which is null for a new Profile.
		if(node.hasProperty(END_PROPERTY_NAME))
			this.end = node.getProperty(END_PROPERTY_NAME).getString();
		else if (node.hasProperty(END_ALT_PROPERTY_NAME))
			this.end = node.getProperty(END_ALT_PROPERTY_NAME).getString();
		this.states = ProfileUtils.convertToArray(node.getProperty("states").getValues());
		this.paths = ProfileUtils.convertToArray(node.getProperty("paths").getValues());
        this.errors = node.getProperty("errors").getString();
    }

    /**
     * Serialize to a JCR node
     * 
     * @param root
     * @throws Exception
     */
    public void serializeToNode(Node root) throws Exception {
        // The child is named by id, so saving again with the same id updates that node instead of
        // adding a second one.
        Node node = JcrUtils.getOrAddNode(root, id);
        node.setProperty("id", this.id);
        node.setProperty("name", this.name);
        node.setProperty("paths", this.paths);
        node.setProperty("errors", this.errors);
        node.setProperty("start", this.start);
        node.setProperty("end", this.end);
        node.setProperty("states", this.states);
        node.setProperty("transitions", this.convertTransitionsToValues(transitions));
        // Saves the whole session, so any other pending changes made in it are persisted as well.
        node.getSession().save();
    }
    /**
     * Turns each transition into one JSON string and keeps the array order. For example, a move
     * from Draft to Review with no groups becomes {"from":"Draft","to":"Review"}, because Gson
     * omits null fields by default.
     */
    public String[] convertTransitionsToValues(Transitions[] transitions) {
        List<String> values = new ArrayList<String>();
		for (Transitions transition: transitions) {
            values.add(gson.toJson(transition));
        }
        return values.toArray(new String[values.size()]);
    }
    /**
     * Reverses convertTransitionsToValues by parsing each stored string back with Gson. A
     * malformed string throws, which also aborts buildFromNode.
     */
    public Transitions[] getTransitionsFromNode(Node node) throws Exception {
        List<Transitions> t = new ArrayList<Transitions>();
        Value[] vals = node.getProperty("transitions").getValues();
        for (Value val : vals) {
            t.add(gson.fromJson(val.getString(), Transitions.class));
        }
        return t.toArray(new Transitions[vals.length]);
    }

    /**
     * Assign this profile to a path
     * 
     * @param trie
     * @param session
     */
    public void initPaths(Trie<String> trie, Session session) {

        // Each path is handled separately. An exception on one path is appended to errors and the
        // loop moves on to the next.
        for(String path: this.paths) {
            try {

                // A non-null entry means some profile already has this path in the trie, possibly
                // this same profile when it is loaded again.
                JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
                if (obj != null) {
                    try
                    {
                        String otherid = obj.getString("id");

                        // Remove this path from the other node
                        Profile otherprofile = ProfileService.getProfileById(otherid);
                        if (otherprofile != null) {
                            // Rebuilds the cached profile's paths without any entry equal to this
                            // path, so its in-memory list matches the change made to its node
                            // below.
                            List<String> list = new ArrayList<>();

                            for(int i=0; i<otherprofile.paths.length; i++ ) {
                                if(!otherprofile.paths[i].equals(path)) {
                                    list.add(otherprofile.paths[i]);
                                }
                            }
                            otherprofile.paths = list.toArray(new String[list.size()]);
                        }

                        // remove this path from other node
                        Node pIdNode = session.getNode("/var/dxml/states").getNode(otherid);
                        String[] paths = ProfileUtils.convertToArray(pIdNode.getProperty("paths").getValues());

                        // A copy is needed because a list from Arrays.asList cannot shrink. remove
                        // then drops only the first equal entry.
                        List<String> vals = new ArrayList<>(Arrays.asList(paths));
                        vals.remove(path);
                        pIdNode.setProperty("paths", vals.toArray(new String[vals.size()]));

                        // Saved once per path, so the other profile's node keeps this change even
                        // if a later path fails.
                        session.save();
                    }
                    catch(Exception e){
                        // This failure is recorded, but the path is still inserted below for this
                        // profile.
                        this.errors += "Unable to remove path on a older profile due to " + e;
                    }
                }

                // Maps the path segments to a JSON object that carries only this profile's id,
                // which is the shape that the retrieve and largestPrefix lookups read back.
                trie.insert(path.split("/"), new JSONObject().put("id", this.id));
            } catch (Exception e) {
                this.errors += e;
            }
        }
    }

    /**
     * Remove all paths assigned to this profile
     * 
     * @param trie
     * @param session
     */
    public void clearPaths(Trie<String> trie, Session session) {

        // Only trie entries are removed. The stored node and this object's paths array are left
        // unchanged.
        for(String path: this.paths) {
            try {
                trie.delete(path.split("/"));
            } catch (Exception e) {
                this.errors += e;
            }
        }
    }

    /**
     * Remove errors from the node
     */
    public void clearErrors() {
        // ProfileService calls this before loading or applying a profile, so errors from an
        // earlier run do not carry over.
        this.errors = "";
    }

    public void removeNode(Session session) throws Exception {

        // Deletes the stored node named by this id under the states root, then saves. Throws if
        // that node does not exist.
        Node node = session.getNode("/var/dxml/states").getNode(this.id);
        node.remove();
        session.save();

    }
}
