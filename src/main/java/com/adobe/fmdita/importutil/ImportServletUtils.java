package com.adobe.fmdita.importutil;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.concrete.FileImportItem;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.google.common.annotations.VisibleForTesting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONObject;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false, immediate = true)
@Service(ImportServletUtils.class)
@Properties({
@Property(name = "service.description", value = "Import File Helper"),
@Property(name = "service.vendor", value = "Adobe"),
@Property(name = "process.label", value = "Import File Helper")
})
public class ImportServletUtils {
    private static ImportServletUtils instance = null;
    public static final String INVALID_CHARS_FOR_IMPORT_EXTRA = "/:|#%{}?&<>+";
    @Reference 
    ConfigManagerUtil cfgMgr;
    @Activate
    protected void activate(ComponentContext ctx) throws Exception {
        // The static instance is set on activation. getInstance returns null before that unless
        // setInstance was used.
        instance = this;
    }
    public static String getInvalidStringForImport() {
        // based on JCR and Windows Registry, cannot use space and dot. This makes the nodeName check and string replace safer
        String invalidCharsForImport = "%/\\:*?\"[]|\n\t\r. /:|#%{}?&<>+";
        return invalidCharsForImport;
    }
    
    @VisibleForTesting
    public static void setInstance(ImportServletUtils instanceToSet) {
        instance = instanceToSet;
    }
    public static ImportServletUtils getInstance() {
        return instance;
    }
    
    public enum BUILD_TYPE {
        UUID, NONUUID, AEMAACS
    }
    protected final static Logger log = LoggerFactory.getLogger(ImportServletUtils.class);

    /**
     * Returns type of build configured 
     * @return build type.
     * 
     */
    public String getBuildType() {
        if (Environment.isUUID()) {
           return BUILD_TYPE.UUID.toString().toLowerCase();
        } else if (!Environment.isUUID()){
           return BUILD_TYPE.NONUUID.toString().toLowerCase();
        } else {
           return BUILD_TYPE.AEMAACS.toString().toLowerCase();
        }
    }
    
    /**
     * Get config mgr config for "create.ver.new.content"
     * @return boolean value if version create is allowed
     * 
     */
    public Boolean getValueOfCreateVersionConfig() 
    {
        // When create.ver.new.content is missing or unparsable, the default is false.
        Boolean val =PropertiesUtil.toBoolean(cfgMgr.getConfig("create.ver.new.content"), false);
        return val;
    }
    
    /**
     * Adds mixin mix:versionable to node if not already present
     * @param node
     * @param session
     * @throws RepositoryException
     */
    public void addVersionableMixin(Node node, Session session) throws RepositoryException {
        NodeType[] nTypes = node.getMixinNodeTypes();

        // The mixin is matched by its type name string, and the mixin is added only when none of
        // the node's mixins is mix:versionable.
        if (Arrays.stream(nTypes).noneMatch(x -> x.toString().equals("mix:versionable"))) {
            try {
                node.addMixin("mix:versionable");
                session.save();
                
            } catch (RepositoryException e) {
                // refresh(false) discards the failed mixin change so later saves on this session
                // don't retry it. The error itself is swallowed.
                session.refresh(false);
            }
        }
    }
    
    /**
     * checks if the node's jcr:content has no fmUuid property
     * @param node
     * @return true if jcr:content exists and has no fmUuid
     * @throws RepositoryException
     */
    public boolean isNodeWithNoUuid(Node node) throws RepositoryException {
        Node nodeJcr = (node.hasNode("jcr:content")) ? node.getNode("jcr:content") : null;
        return nodeJcr != null && !nodeJcr.hasProperty("fmUuid");
    }
    
    /**
     * should post process create version
     * @return boolean 
     */
    public boolean isPostProcessCreateVersion() {
        return ReferenceManagement.getVersionCreation();
    }
    
    /**
     * Checks if the base version of the node is jcr:rootVersion, adding mix:versionable first
     * @param path
     * @param session
     * @return true if base version is the root version
     */
    public Boolean IsBaseVersionJcrRootVersion( String path,Session session, ResourceResolver resolver)
    {
            try {
            	// The mixin is added and saved first, so that getBaseVersion has a version history
            	// to read.
            	addVersionableMixin(session.getNode(path), session);
                VersionManager vm;
                vm = session.getWorkspace().getVersionManager();
                Version baseversion = vm.getBaseVersion(path);
                // A base version still named jcr:rootVersion means no version has yet been checked
                // in for this node.
                if (baseversion.getName().equals("jcr:rootVersion")) {
                    return true;
                }
            } catch (RepositoryException e) {
                // On any repository error the method answers false.
                log.info("Error: in getting version manager", e);
            }
       return false;
    }
    
    public Boolean isVersionToBeCreatedForNewFile( String path, Session session) throws RepositoryException {
       
       // The extension is taken without its dot, for example "dita" from "a/b/topic.dita", and
       // looked up in the DITA extension set.
       Boolean isXml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path));

       /* path doesn't exist, just return false */
       if (!session.nodeExists(path)) {
           return false;
       }

       //return for non dita resource, the config property for create version is false/not set
       if (!isXml && !getValueOfCreateVersionConfig()) {
           return false;
       } 
       
       /*
        * return for xml resource when neither post process version creation nor the config property is enabled
        */
       if (isXml && !isPostProcessCreateVersion() && !getValueOfCreateVersionConfig()) {
           return false;
       }  

       // in uuid build return true
       if (Environment.isUUID()) {
           return true;
       }
       else { // this is for AEM build
           return true;
       }
    }
    
    public List<FileImportItem> addToListOfCreateFiiles(List<FileImportItem> list, FileImportItem val)
    {
        // The input list is copied, so the caller's list is never modified.
        List<FileImportItem>  updatedList = new ArrayList<>(list);
        updatedList.add(val);
        return updatedList;
    }
    public  List<FileImportItem> keepBothForNameConflict( String path, Session session, String folder,ResourceResolver resolver,InputStream inputStream,String mimeType, List<FileImportItem> createFiles )throws Exception{
        Node node = session.getNode(path);
        String uniquename = FilenameUtils.getName(node.getPath());
        // The unique name is derived from the existing node's name within the target folder. The
        // original node is left untouched.
        uniquename = NodeUtils.getUniqueNodeNameWithExtension(session.getNode(folder), uniquename);

        String new_path= folder + "/" + uniquename;
        // The new item only carries the stream and target path. Nothing is written to the
        // repository here.
        FileImportItem currentFileImport = new FileImportItem(new_path, inputStream, mimeType, false);
        return addToListOfCreateFiiles(createFiles, currentFileImport);
    }
    
    
    /**
     * delete file if file is present in session. If changes are pending in session it does the session.save again
     * @param path
     * @param session
     * @return boolean value if deleted the file successfully, if unable to delete then its false
     */
    
    public boolean deleteFile( String path, Session session) {
        boolean fileDeleted = false;
        try {
            // A missing path is not an error. Pending changes are still saved, and the call
            // returns true.
            if (session.nodeExists(path)) {
                session.removeItem(path);
            }
            if (session.hasPendingChanges()) {
                session.save();
            }
            // fileDeleted is never set to true. Success is returned directly, and false comes only
            // from the catch path.
            return true;
        } catch (RepositoryException e) {
            log.info("Error: could not delete file {} ", path);
        }
        return fileDeleted;
        
    }
    
    /**
     * Determines if checked out file can be overwritten
     * @return boolean value to determine if we could overwrite file or not
     * 
     */
    public boolean canCheckedFileBeOverwritten() {
          // Overwriting a checked-out file is allowed unless overwrite.checkout.onupload says
          // otherwise, because the default is true.
          Boolean val =PropertiesUtil.toBoolean(cfgMgr.getConfig("overwrite.checkout.onupload"), true);
          return val;
    }
    
    /**
     * function to lock asset
     * @param session
     * @param path
     * @return String error if asset is not locked
     * @throws Exception
     */
    
    public String lockFile(Session session, String path) throws Exception
    {
        VersionControlManager vm = new VersionControlManager();
        String[] files = new String[1];
        files[0] = path;
        JSONObject result = vm.lockFile(session, files, true);
        // The result is keyed by path, and only the entry for this single path is read.
        JSONObject lockStatus = (JSONObject) result.get(path);
        String status = lockStatus.getString("status");
        // The status is compared case-insensitively. An empty string means success, and any other
        // value is the error text from the result.
        if("success".equalsIgnoreCase(status))
        { 
           return "";
        }
        return lockStatus.getString("error");
    }
    
    /**
     * function to unlock asset
     * @param session
     * @param path
     * @param resolver
     * @return String error if file is not unlocked
     * @throws Exception
     */
    public String unlockFile(Session session, String path, ResourceResolver resolver) throws Exception
    {
        VersionControlManager vm = new VersionControlManager();
        String[] files = new String[1];
        files[0] = path;
        JSONObject result = vm.unlockFile(session, files, resolver);
        // Same result shape as lockFile: an entry keyed by path with status and error fields.
        JSONObject lockStatus = (JSONObject) result.get(path);
        String status = lockStatus.getString("status");
        if("success".equalsIgnoreCase(status))
        { 
           return "";
        }
        return lockStatus.getString("error");
    }
    
    /**
     * check if file is locked
     * @param session
     * @param path
     * @return Boolean is file locked or not
     * @throws Exception
     */
    
    private Boolean IsFileLocked(Session session, String path) throws Exception
    {
         String lockOwner = NodeUtils.getLockOwner(path, session);
         // An empty lock owner is read as "not locked".
         if(!"".equals(lockOwner))
         {
             return true;
         }
         
         return false;
    }
    
    /**
     * function to get the locked users name from resource
     * @param path
     * @param session
     * @return the lock owner's name, in anyother cases like no lock present or something wrong happened in flow we return ""
     * 
     */
    public String getLockOwnerName(String path, Session session, ResourceResolver resolverResolver) {
        String lockOwner = "";
        try {
            lockOwner = NodeUtils.getLockOwner(path, session);
            UserManager userManager = resolverResolver.adaptTo(UserManager.class); 

            // This runs after adaptTo, so a blank owner returns before userManager is used.
            if (StringUtils.isBlank(lockOwner)) {
                return lockOwner;
            }
            
            Authorizable user = userManager.getAuthorizable(lockOwner);
            if (user == null) {
                // If the owner id maps to no authorizable, the raw id is returned.
                return lockOwner;
            }
            
            log.debug("Current file is locked by {}", user.getID());
            // The principal name is returned, which may differ from the id that was logged.
            return user.getPrincipal().getName();
        }
        catch(RepositoryException e) {
            log.error("Error: in getLockOwner()");
            lockOwner ="";
        }
        return lockOwner;

    }

    /**
     * function to check if resource is locked
     * @param path
     * @param session
     * @param allowSelf if true, a lock held by the current user is not treated as locked
     * @return if file is locked or not
     * 
     */
    public boolean isCurrentFileLocked( String path, Session session, Boolean allowSelf ) {
        String lockOwner = "";
        try {
            lockOwner = NodeUtils.getLockOwner(path, session);

            String currentUser = session.getUserID();

            // The self-lock exemption applies only when allowSelf is true and the owner equals the
            // session user id.
            if (lockOwner.equals(currentUser) && allowSelf) {
                log.debug("Current file is locked by same user so they can overwerite");
                return false;
            }
            if("".equals(lockOwner))
            {
               return false;
            }
            log.debug("Current file is locked by another user so they maynot overwerite");
            return true;
        }
        catch(RepositoryException e) {
            log.error("Error: in getLockOwner()");
            lockOwner ="";
        }
        // Lookup errors are reported as not locked.
        return false;
    }

    
 /**
 * creates "dxmlRevertVersion" flag on node
 * @param  path of resource on which to create the node
 *         session JCR session for this operation
 */
    public void addRevertVersionFlagOnNode( String path, Session session) throws RepositoryException{
        // The flag is written only when jcr:content exists. Otherwise the call does nothing.
        if (!isRevertVersionFlagPresentOnNode(path, session)) {
            String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
            if (session.nodeExists(nodePath)) {
                session.getNode(nodePath).setProperty("dxmlRevertVersion", true);
                session.save();
            }
        }    
    }
    
    /**
     * removes "dxmlRevertVersion" flag on node
     * @param  path of resource on which to create the node
     *         session JCR session for this operation
     */
       public void removeRevertVersionFlagOnNode( String path, Session session) throws RepositoryException{
           // The presence check guarantees jcr:content exists before the property is removed.
           if (isRevertVersionFlagPresentOnNode(path, session)) {
               String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
               session.getNode(nodePath).getProperty("dxmlRevertVersion").remove();
               session.save();
       }
   }
                 
   /**
    * Checks if was perform as revert operation on the node with "dxmlRevertVersion" flag
    * @param  path of resource on which to create the node
    *         session JCR session for this operation
    * @return boolean if requested node had flag "dxmlRevertVersion"
    */
   public boolean fetchRevertVersionFlagFromNode( String path, Session session) throws RepositoryException{

       if (isRevertVersionFlagPresentOnNode(path, session)) {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           return session.getNode(nodePath).getProperty("dxmlRevertVersion").getBoolean();
   }
       return false;
   }
   
   /**
    * Checks if node has flag called "dxmlRevertVersion"
    * @param  path of resource on which to create the node
    *         session JCR session for this operation
    * @return boolean if requested node had flag "dxmlRevertVersion"
    */
   public boolean isRevertVersionFlagPresentOnNode( String path, Session session) throws RepositoryException{
       String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
       // The flag is looked for only on jcr:content, and both nodes must exist.
       if (session.nodeExists(path) && session.nodeExists(nodePath)) {
           if (session.getNode(nodePath).hasProperty("dxmlRevertVersion")) {
               return true;
           } 
       } 
       return false;
   }
   
   /**
   * Function which returns true if revert version operation was performed on the file and flag is removed from node if present
   * @param  path of resource on which to create the node
   *         session JCR session for this operation
   * @return boolean if the file was reverted to older version
   */
   public boolean isCurrentOpRevertVersionOperationOnFile(String path, Session session) {
       try {
           // A present but false flag is left on the node. Only a true flag is removed, and that
           // removal saves the session.
           if (!fetchRevertVersionFlagFromNode(path, session)) {
               return false;
           }
           
           removeRevertVersionFlagOnNode(path, session);
           return true;
       } catch (RepositoryException e) {
           log.warn("Error: could not isRevertVersionOperationOnFile");
           return false;
       }
      
   }
                
  
    /**
     * function to add overwrite cmd (in this case its creation of new version) on node
     * @param path
     * @param session
     * @return boolean if we were able to add overwrite cmd or not
     * @throws Exception
     */
   public boolean addOverwriteCmd( String path, Session session) throws Exception
   {
       // The property is added only when absent. A false value already present blocks the add and
       // gives false.
       if (!nodeHasOverwriteCmd(path, session))
       {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           session.getNode(nodePath).setProperty("dxmlCreateVersion", true);
           session.save();
           
           return true;
       }

       return false;
   }
   
   /**
    * function to  to add overwrite cmd (in this case its creation of new version) on node without saving session
    * WARNING : This function only sets the property; it is persisted only by the next session.save of the caller
    * @param path
    * @param session
    * @return boolean if we were able to add overwrite cmd or not
    * @throws Exception
    */
   public boolean addOverwriteCmdNoSessionSave( String path, Session session) throws Exception
   {
       // The caller must save the session. The property stays pending until then.
       if (!nodeHasOverwriteCmd(path, session))
       {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           session.getNode(nodePath).setProperty("dxmlCreateVersion", true);
           
           return true;
       }

       return false;
   }
   
   /**
    * removes  overwrite cmd (in this case its creation of new version) from node 
    * @param path
    * @param session
    * @return boolean if we were able to remove overwrite cmd or not
    * @throws Exception
    */
   public boolean removeOverwriteCmd( String path, Session session) throws Exception
   {
       // Removal saves the session immediately.
       if (nodeHasOverwriteCmd(path, session))
       {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           session.getNode(nodePath).getProperty("dxmlCreateVersion").remove();
           session.save();
           
           return true;
       }

       return false;
   }
   
   /**
    * function to fetch value of overwrite cmd (in this case its creation of new version)
    * @param path
    * @param session
    * @return value of overwrite cmd, false if not present
    * @throws Exception
    */
   public boolean fetchValueOverwriteCmd( String path, Session session) throws Exception
   {
       if (nodeHasOverwriteCmd(path, session))
       {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           return session.getNode(nodePath).getProperty("dxmlCreateVersion").getBoolean();
       }

       return false;
   }
   
   /**
    * function to check if node has overwrite cmd (in this case its creation of new version)
    * @param path
    * @param session
    * @return boolean if node has property  overwrite cmd (in this case its creation of new version) 
    * @throws Exception
    */
   public boolean nodeHasOverwriteCmd( String path, Session session) throws Exception
   {
       String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
       // Presence is checked regardless of the property's value.
       if (session.nodeExists(path) && session.nodeExists(nodePath)){
           if (session.getNode(nodePath).hasProperty("dxmlCreateVersion")) {
               return true;
           } 
       } 

       return false;
   }
        
   /** 
    * checks if we have flag to overwrite then overwrite in other cmd operation
    * @param path
    * @param session
    * @param resolver
    * @return boolean if latest version is to be created or not
    */
   public boolean haveToCreateNewVersion( String path, Session session, ResourceResolver resolver )
   {
       Boolean result = false;
       try {
           // The flag is consumed here: a true dxmlCreateVersion property is removed and saved, so
           // only one later call gets true. A flag that is present but false is left in place.
           if (fetchValueOverwriteCmd(path, session)) {
               removeOverwriteCmd(path, session);
               return true;
           }
       }
        catch(Exception e) {
            // Errors while reading or removing the flag yield false.
            log.warn("Error: could not check latest version of the file");
        }
        return result;
   }
   
   /**
    * creates "dxmlSkipVersionCreation" flag on node
    * @param  path of resource on which to create the node
    *         session JCR session for this operation
    */
       public void addSkipVersionCreationFlagOnNode( String path, Session session) throws RepositoryException{
           // Like the revert flag, the skip flag is written only when jcr:content exists.
           if (!isSkipVersionCreationPresentOnNode(path, session)) {
               String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
               if (session.nodeExists(nodePath)) {
                   session.getNode(nodePath).setProperty("dxmlSkipVersionCreation", true);
                   session.save();
               }
           }    
       }
    
       /**
        * removes "dxmlSkipVersionCreation" flag on node
        * @param  path of resource on which to create the node
        *         session JCR session for this operation
        */
       public void removeSkipVersionCreationFlagOnNode( String path, Session session) throws RepositoryException{
           if (isSkipVersionCreationPresentOnNode(path, session)) {
               String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
               session.getNode(nodePath).getProperty("dxmlSkipVersionCreation").remove();
               session.save();
       }
   }
                 
   /**
    * Fetches the value of the "dxmlSkipVersionCreation" flag on the node
    * @param  path of resource on which to create the node
    *         session JCR session for this operation
    * @return value of flag "dxmlSkipVersionCreation", false if not present
    */
   public boolean fetchSkipVersionCreationFlagFromNode( String path, Session session) throws RepositoryException{

       if (isSkipVersionCreationPresentOnNode(path, session)) {
           String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
           return session.getNode(nodePath).getProperty("dxmlSkipVersionCreation").getBoolean();
   }
       return false;
   }
   
   /**
    * Checks if node has flag called "dxmlSkipVersionCreation"
    * @param  path of resource on which to create the node
    *         session JCR session for this operation
    * @return boolean if requested node had flag "dxmlSkipVersionCreation"
    */
   public boolean isSkipVersionCreationPresentOnNode( String path, Session session) throws RepositoryException{
       String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
       if (session.nodeExists(path) && session.nodeExists(nodePath)) {
           if (session.getNode(nodePath).hasProperty("dxmlSkipVersionCreation")) {
               return true;
           } 
       } 
       return false;
   }
   
   /**
   * Function which returns true if version creation is to be skipped for the file and flag is removed from node if present
   * @param  path of resource on which to create the node
   *         session JCR session for this operation
   * @return boolean if version creation is to be skipped
   */
   public boolean isCurrentOpSkipVersionCreationOperationOnFile(String path, Session session) {
       try {
           // Same consume-once pattern as the revert flag. A false flag stays in place.
           if (!fetchSkipVersionCreationFlagFromNode(path, session)) {
               return false;
           }
           
           removeSkipVersionCreationFlagOnNode(path, session);
           return true;
       } catch (RepositoryException e) {
           log.warn("Error: could not isCurrentOpSkipVersionCreationOperationOnFile");
           return false;
       }
      
   }
            
  /** 
   * if latest version is already created then we don't need to create version
   * @param path
   * @param session
   * @param resolver
   * @return boolean if latest version is to be created or not
   */
  public boolean fileVersionAlreadyCreated( String path, Session session, ResourceResolver resolver )
  {
      VersionManager vm;
      Version latest;
      String lastVersion;
      Node jcrNode = null;
      Boolean result = false;
      try {
          // Both the node and its jcr:content must exist. Otherwise the answer is false, meaning a
          // version is still to be created.
          if (!session.nodeExists(path) || !session.nodeExists(path + "/" + JcrConstants.JCR_CONTENT))
          {
             return result;
          }
          jcrNode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
          lastVersion = "";
          if (jcrNode.hasProperty("dxmlLastCreatedVersion")) {
              lastVersion = jcrNode.getProperty("dxmlLastCreatedVersion").getString();
          }
          // check if resource last creation was skipped by revert version operation
          Boolean isRevertOperation = isCurrentOpRevertVersionOperationOnFile(path, session);
          if (isRevertOperation) {
              return true;
          }

          // check if resource last creation was skipped by explicit skip version creation
          Boolean haveTokipVersionCreation = isCurrentOpSkipVersionCreationOperationOnFile(path, session);
          if (haveTokipVersionCreation) {
              return true;
          }
        
          // Without a recorded dxmlLastCreatedVersion there is nothing to compare against, so the
          // file counts as not yet versioned.
          if (StringUtils.isEmpty(lastVersion)) {
              return false;
          }
          log.debug("last version created which is saved is {}", lastVersion);
          vm = session.getWorkspace().getVersionManager();
          latest = vm.getBaseVersion(path);
          log.debug("last version created wfetched from node {}", latest.getName());
          // True only when the name stored by addLastCreatedVersionInNode equals the current base
          // version name, for example "1.2" against "1.2".
          if (latest != null && lastVersion.equals(latest.getName())) {
              return true;
          }
      }
       catch(Exception e) {
           log.warn("Error: could not check latest version of the file");
       }
       return result;
      
  }
  
  /**
   * Gets label to add to version that is created by upload by determinig from node that was saved for postProcess, this property is deleted once accessed
   * @param path : to fetch label from
   * @param session
   * @return label to add to history for which we are creating version
   */
  public String getLabelFromNodeForPostProcessing(Session session, String path )
  {
      String label = "";
      try {
          String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
          // Any missing piece yields "" with no write.
          if (!session.nodeExists(path) || !session.nodeExists(nodePath) || !(session.getNode(nodePath).hasProperty("dxmlLabelForVersion"))) {
              label = "";
              return label;
          }
          label = session.getNode(nodePath).getProperty("dxmlLabelForVersion").getString();
          // The label is read once: it is removed and the session is saved right after reading.
          session.getNode(nodePath).getProperty("dxmlLabelForVersion").remove();
          session.save();
      }
      catch(RepositoryException e) {
          log.info("unable to fetch label to add to create version for path {} ", path, e );
      }
      return label;
  }
  
  /**
   * gets comments to add while creating the version that is created by upload
   * @param session
   * @param path
   * @return comment for the version
   */
  public String getCommentFromNodeForPostProcessing( Session session, String path ) {
      String comment = "";
      try {
          String nodePath = PathUtils.appendPath(path, JcrConstants.JCR_CONTENT);
          if (!session.nodeExists(path) || !session.nodeExists(nodePath) || !(session.getNode(nodePath).hasProperty("dxmlCommentForVersion"))) {
              comment = "";
              return comment;
          }
          comment = session.getNode(nodePath).getProperty("dxmlCommentForVersion").getString();
          // The comment is consumed on read, the same way as the label.
          session.getNode(nodePath).getProperty("dxmlCommentForVersion").remove();
          session.save();
      }
      catch(RepositoryException e) {
          log.info("unable to fetch comments to add to create version for path {} ", path, e );
      }
      return comment;
  }
  
  /**
   * Adds label to node for the version that is created by upload, later used by getLabelFromNodeForPostProcessing
   * @param path
   * @param session
   * @param label
   */
  public void addLabelToNodeForPostProcessing(Session session, String path, String label) throws RepositoryException
  {
      // Labels are stored only when create.ver.new.content is enabled. Otherwise createRevision
      // finds none.
      if (getValueOfCreateVersionConfig() && session.nodeExists(path) && (session.nodeExists(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT)))) {
          Node jcrnode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
          jcrnode.setProperty("dxmlLabelForVersion", label);
          session.save();
      }
      
      return;
  }
  
  /**
   * 
   * @param session
   * @param path
   * @param comment
   * @throws RepositoryException
   * adds comment to node, later used by add version on which version is created
   */
  public void addCommentToNodeForPostProcessing(Session session, String path, String comment) throws RepositoryException {
      // This is gated by the same config as the label.
      if (getValueOfCreateVersionConfig() && session.nodeExists(path) && (session.nodeExists(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT)))) {
          Node jcrnode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
          jcrnode.setProperty("dxmlCommentForVersion", comment);
          session.save();
      }
      return;
  }
  
  
  /**
   * adds created VersionName to node
   */
  public void addLastCreatedVersionInNode(Session session, String path, String vername)throws Exception{
      // When the config is off, nothing is recorded, so fileVersionAlreadyCreated returns false
      // for lack of a stored name.
      if (getValueOfCreateVersionConfig() && session.nodeExists(path) && (session.nodeExists(PathUtils.appendPath(path, JcrConstants.JCR_CONTENT)))) {
          Node jcrnode = session.getNode(path + "/" + JcrConstants.JCR_CONTENT);
          jcrnode.setProperty("dxmlLastCreatedVersion", vername);
          session.save();
      }
      
  }
  
  
     
     /**
      * function to create version for asset
      * @param path
      * @param label
      * @param comment
      * @param resolver
      * @param rf
      * @param session
      * @return always false
      * @throws Exception
      */
    public boolean createRevision( String path, String label, String comment, ResourceResolver resolver,
            ResourceFactory rf, Session session ) throws Exception
    {
        Boolean wasInitialFileLocked = false;
        
        //check if label present in node
        if(null == label)
        {
            // Reading the stored label also removes it from jcr:content and saves the session. A
            // second call for the same path therefore returns "".
            label = getLabelFromNodeForPostProcessing(session, path);
            if (StringUtils.isBlank(label)) {
                // StringUtils.defaultString(null) yields "", so label is never null past this
                // point. The label.isEmpty() check further down depends on that.
                label = StringUtils.defaultString(null);
            }
            else {
                log.debug("using label {} while creating version for " + "path {}",label,path);
            }
        }
        if(null == comment) {
            comment = getCommentFromNodeForPostProcessing(session, path);
            if (StringUtils.isBlank(comment)) {
                // As with the label, comment becomes "" rather than null when nothing usable was
                // found.
                comment = StringUtils.defaultString(null);
            }
            else {
                log.debug("using comment {} while creating version for " + "path {}", comment, path);
            }
        }
        
        // getResource returns null for a missing path, so the path must exist before this call.
        Asset asset = resolver.getResource(path).adaptTo(Asset.class);
        LockManager lockMngr = session.getWorkspace().getLockManager();
        
        try
        {
            Revision revision = asset.createRevision(label, comment);
            Version ver =  revision.getVersion();
            String verName = ver.getName();
            String addedlabel = revision.getLabel();
            // The version name is recorded only when create.ver.new.content is enabled.
            // fileVersionAlreadyCreated compares against it later.
            addLastCreatedVersionInNode(session, path, verName);
            // If label is not passed we default it to versionName in getRevision but we need that to be removed for versionStore
            if (label.isEmpty() && addedlabel.contains(verName)) {
                VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                versionHistory.removeVersionLabel(verName);
            }
            // Once a version exists, the fmdita-newfile marker is cleared so the file is no longer
            // treated as new.
            if(session.getNode(path + "/" + JcrConstants.JCR_CONTENT).hasProperty("fmdita-newfile"))
            {
                session.getNode(path + "/" + JcrConstants.JCR_CONTENT).getProperty("fmdita-newfile").remove();
            }
            
            session.save();
            // refresh(true) keeps any pending changes while pulling in changes saved by other
            // sessions.
            session.refresh(true);
        }
        catch(Exception  e ) // intentional catch of any exception to re-throw
        {
            // Every exception is rethrown unchanged, so callers see the original failure type.
            throw e;
            
        }
        // wasInitialFileLocked is never reassigned, so the result is always false.
        return wasInitialFileLocked;
        
    }
    /**
    * checks for valid node name for import
    * @return boolean is node name valid
    */
    public boolean isValidNodeNameForImport( String _nodeName)
    {
        // based on JCR and Windows Registry, cannot use space and dot. This makes the nodeName check and string replace safer
        String invalidCharsForImport = getInvalidStringForImport();

        // A null, empty or whitespace-only name is rejected before the character scan.
        if (org.apache.commons.lang3.StringUtils.isBlank(_nodeName)) {
            return false;
        }

        for (int idx = 0; idx < _nodeName.length(); idx++) {
            // Any single forbidden character rejects the name. These include space, dot and path
            // separators, so "a.dita" fails.
            if (invalidCharsForImport.indexOf(_nodeName.charAt(idx))>=0) {
                return false;
            } 
        }
        return true;
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
        // The reference is cleared only when the unbound service is the one currently held, so a
        // newer binding is not lost.
        if (this.cfgMgr == cfgMgr) {
            this.cfgMgr = null;
        }
    }
}
