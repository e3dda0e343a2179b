/*
 * Models one conditional-attribute profile, read from and written to a repository node named by
 * its id, with the attributes held as a Gson JSON string. initPaths and clearPaths keep the shared
 * path trie in step with the profile's paths. initPaths also takes each claimed path away from the
 * profile that held it, both in the ProfileService cache and in that profile's node. Failures
 * there are appended to errors rather than thrown.
 */
package com.adobe.fmdita.profiles.conditionalattributes;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.profiles.ProfileUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

public class Profile {
  public String id;
  public String name;
  public String[] paths;
  public Attribute[] attributes;
  /**
   * Grows as path operations fail; it is saved with the node and cleared by ProfileService before
   * each create or update.
   */
  public String errors = "";
  /**
   * Transient, so Gson leaves this helper out when a profile is turned into JSON.
   */
  public transient Gson gson = new Gson();

  /**
   * Needs the id, name, attributes, paths and errors properties; if one is missing, getProperty
   * throws and the profile is not built.
   */
  public void buildFromNode(Node node) throws Exception {
    this.id = node.getProperty("id").getString();
    this.name = node.getProperty("name").getString();
    this.attributes = gson.fromJson(node.getProperty("attributes").getString(), Attribute[].class);
    this.paths = ProfileUtils.convertToArray(node.getProperty("paths").getValues());
    this.errors = node.getProperty("errors").getString();
  }

  public void serializeToNode(Node root) throws Exception {
    Node node = JcrUtils.getOrAddNode(root, this.id);
    node.setProperty("id", this.id);
    node.setProperty("name", this.name);
    node.setProperty("paths", this.paths);
    node.setProperty("errors", this.errors);
    String attstring = gson.toJson(this.attributes);
    node.setProperty("attributes", attstring);
    node.getSession().save();
  }

  /**
   * Each path is first looked up exactly in the trie, and the entry found there holds the id of
   * the profile that owns it. During ProfileService.init, profiles are created in repository
   * order, so when two stored profiles list the same path the later one keeps it.
   */
  public void initPaths(Trie<String> trie, Session session) {
    for (String path : paths) {

      try {
        JSONObject obj = trie.retrieve(MiscUtils.split(path, "/"));
        if (obj != null) {
          // the path already belongs to another profile: take it away from that one
          try {
            String otherid = obj.getString("id");
            Profile otherprofile = ProfileService.getProfileById(otherid);

            if (otherprofile != null) {
              List<String> list = new ArrayList<String>();

              for (int i = 0; i < otherprofile.paths.length; i++) {
                if (!otherprofile.paths[i].equals(path)) {
                  list.add(otherprofile.paths[i]);
                }
              }
              otherprofile.paths = list.toArray(new String[list.size()]);
            }
            Node pIdNode = session.getNode("/var/dxml/conditionalprofiles").getNode(otherid);
            String paths[] = ProfileUtils.convertToArray(pIdNode.getProperty("paths").getValues());
            List<String> vals = new ArrayList<>(Arrays.asList(paths));
            vals.remove(path);
            pIdNode.setProperty("paths", vals.toArray(new String[vals.size()]));
            session.save();
          } catch (Exception e) {
            this.errors += "Unable to remove path on a older profile due to " + e;
          }
        }
        // Runs whether or not the removal above succeeded, since a failure there is only recorded
        // in errors.
        trie.insert(path.split("/"), new JSONObject().put("id", this.id));
      } catch (Exception e) {
        this.errors += e;
      }
    }
  }

  /**
   * Removes the trie entries only; the profile's node and its paths property are left as they are.
   */
  public void clearPaths(Trie<String> trie, Session session) {
    for (String path : this.paths) {
      try {
        trie.delete(path.split("/"));
      } catch (Exception e) {
        this.errors += e;
      }
    }
  }

  public void clearErrors() {
    this.errors = "";
  }

  public void removeNode(Session session) throws Exception {
    Node node = session.getNode("/var/dxml/conditionalprofiles").getNode(this.id);
    node.remove();
    session.save();
  }

}
