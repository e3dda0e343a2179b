package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.Trie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONObject;

/**
 *
 * Profile Bean
 *
 */
public class Profile  {
    public String id ;
    public String name;
    public boolean reuse;
    public String[] paths;
    public String profilePath;
    public SchemaContext schema;
    public DitaOtContext ditaot;
    public NodeJsContext nodejs;
    public transient String lastModified;
    public  String errors = "";


    /**
     * Build Profile Bean from JCR
     * @param node  JCR for the profile
     * @throws Exception excception
     */
    public void buildFromNode(Node node) throws Exception {
        this.id = node.getProperty("id").getString();
        this.name = node.getProperty("name").getString();
        this.reuse = node.getProperty("reuse").getBoolean();
        this.errors = node.getProperty("errors").getString();
        this.profilePath = node.getProperty("profilePath").getString();
        this.paths = ProfileUtils.convertToArray(node.getProperty("paths").getValues());

        this.schema = new SchemaContext();
        this.schema.buildFromNode(node.getNode("schema"));
        this.ditaot = new DitaOtContext();
        this.ditaot.buildFromNode(node.getNode("ditaot"));
        //NodeJs settings are only read for this one profile id
        this.nodejs = new NodeJsContext();
        // Node.js settings are read only for this single profile id; every other profile keeps an
        // empty NodeJsContext.
        if(Objects.equals(id, "b1aad0a7-9079-e56c-1ed8-6fcababe8166") && node.hasNode(NodeJsContext.NODEJS)) {
            this.nodejs.buildFromNode(node.getNode(NodeJsContext.NODEJS));
        }
    }

    /**
     * Serialize the created bean to repo
     * @param root  JCR for the profile
     * @throws Exception exception
     */
    public void serializeToNode(Node root) throws Exception {
        Node node = JcrUtils.getOrAddNode(root,this.id);
        node.setProperty("id",this.id);
        node.setProperty("name",this.name);
        node.setProperty("reuse",this.reuse);
        // The profile fields are saved before the child contexts are written, so a failure in a
        // child leaves the profile fields already saved.
        node.setProperty("paths",this.paths);
        node.setProperty("profilePath",this.profilePath);
        node.setProperty("errors", this.errors);
        node.getSession().save();
        this.schema.serializeToNode(node);
        this.ditaot.serializeToNode(node);
        // Kept to the same id as buildFromNode so that what is written can be read back.
        if(Objects.equals(this.id,"b1aad0a7-9079-e56c-1ed8-6fcababe8166")){
            this.nodejs.serializeToNode(node);
        }
    }

    /**
     * Initiate all the paths linked to profile while creating a profile
     * Update the trie with all paths
     * @param trie  Trie structure
     * @param session   JCR session
     */
    public  void initPaths(Trie<String> trie, Session session){
        // A path may belong to one profile only: a profile that already holds it loses it, both in
        // the cache and in the repository, before this profile takes it in the trie.
        for(String path:this.paths){
            try{
                // Lookup uses MiscUtils.split while insert and delete use String.split; both must
                // yield the same segments for the same path.
                JSONObject obj =  trie.retrieve(MiscUtils.split(path,"/"));
                if(obj != null){
                    try {
                        String otherid = obj.getString("id");
                        //Remove the path from the cached profile that held it
                        Profile otherprofile = ProfileService.getProfileById(otherid);
                        if(otherprofile != null){
                            List<String> list = new ArrayList<>();
                            for(int i=0;i<otherprofile.paths.length;i++){
                                if(!otherprofile.paths[i].equals(path)){
                                    list.add(otherprofile.paths[i]);
                                }
                            }
                            otherprofile.paths = list.toArray(new String[list.size()]);
                        }

                        //remove from JCR
                        Node pIdNode = session.getNode("/var/dxml/profiles").getNode(otherid);
                        String[] paths = ProfileUtils.convertToArray(pIdNode.getProperty("paths").getValues());
                        List<String> vals = new ArrayList<>(Arrays.asList(paths));
                        // Removes only the first matching entry.
                        vals.remove(path);
                        pIdNode.setProperty("paths",vals.toArray(new String[vals.size()]));
                        session.save();
                    } catch (Exception e) {
                        // A failure here is recorded, but the path is still inserted for this
                        // profile below.
                        this.errors +=  "Unable to remove path on a older profile due to "+e;
                    }
                }
                trie.insert(path.split("/"), new JSONObject().put("id",this.id));
          }catch(Exception e){
                this.errors += e;
            }
        }
    }

    /**
     * Removed the paths currently associated with profile
     * @param trie  Trie
     * @param session   JCR session
     */
    public void clearPaths(Trie<String> trie,Session session){
        // Removes the paths from the trie only; the repository still lists them.
        for(String path:paths){
            try{
                //Paths from memory
                trie.delete(path.split("/"));
            }catch(Exception e){
                this.errors +=  e;
            }

        }
    }

    /**
     * Clear all errors from profile
     */
    public void clearErrors(){
        this.errors = "";
        this.schema.errors = "";
        this.ditaot.errors = "";
        this.nodejs.errors = "";
    }

    /**
     * Remove the pofile from JCR
     * @param session JCR sesion
     * @throws Exception exception
     */
    public void removeNode(Session session) throws Exception {
        Node node = session.getNode("/var/dxml/profiles").getNode(this.id);
        node.remove();
        session.save();
    }


    /**
     * Hash of the profile bean, used to decide cache validation
     * @return hash of the bean's fields
     */
    public Integer hash(){
        // Leaves out id, errors and lastModified.
        return
                Objects.hash(
                        name,
                        reuse,
                        profilePath,
                        Arrays.deepHashCode(paths),
                        schema.hash(),
                        ditaot.hash(),
                        nodejs.hash()
                );
    }
}
