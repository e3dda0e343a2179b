/*
 * Manages a simple lock recorded as a cq:drivelock property on each file's jcr:content node, and
 * labels on JCR version histories. The lock, lock-status and unlock methods each resolve every
 * input path through ReferenceFactory and build one JSON object per path under a status key. They
 * collect these into a result object keyed by the input path, so one bad file does not stop the
 * rest of the batch. Locking and unlocking need check-in/check-out permission on the file;
 * unlocking also needs the caller to own the lock, be an admin, or pass the override flag.
 */
package com.adobe.fmdita.versioncontrol;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.uuid.ReferenceFactory;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionControlManager {
    private final Logger logger = LoggerFactory.getLogger(this.getClass()) ;

    /**
     * Holds the user ID of the lock owner; its presence alone marks the file as locked.
     */
    public final static String LOCK_PROPERTY = "cq:drivelock";
    public final static String STATUS_KEY = "status" ;
    public final static String OWNER_KEY = "owner" ;
    public final static String CURRENTUSER_KEY = "currentuser" ;
    public final static String ISOWNER_KEY = "isOwner" ;
    public final static String FAILURE_VALUE = "failure" ;
    public final static String ERROR_VALUE = "error" ;
    public final static String SUCCESS_VALUE = "success" ;
    public final static String LOCKED_VALUE = "locked" ;
    public final static String UNLOCKED_VALUE = "unlocked" ;
    public final static String YES_VALUE = "yes" ;
    public final static String NO_VALUE = "no" ;

    /**
     * Locks each path for the session user when lockFile is true; with false it only reports
     * whether the user could take the lock or already holds it. Each path reports success when the
     * file was unlocked or already locked by this user. Otherwise it reports failure with an error
     * text of File not found, Permission Error, Server Error, or Locked by plus the owner. Each
     * lock is saved as soon as it is set, so earlier files stay locked if a later one fails.
     */
    public JSONObject lockFile(Session session, String[] files, boolean lockFile) throws Exception {
        JSONObject jsonObj = null ;
        AccessControlManager acm = session.getAccessControlManager();
        jsonObj = new JSONObject("{}") ;

        for(String filePath: files) {
            JSONObject lockProps = new JSONObject("{}") ;
            lockProps.put(STATUS_KEY, FAILURE_VALUE) ;
            Node fileNode = ReferenceFactory.getInstance().getReference(null,filePath).getNode(session);
            if (fileNode == null) {
                lockProps.put(ERROR_VALUE, "File not found") ;
                jsonObj.put(filePath, lockProps) ;
                continue;
            }
            if (NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(),acm)) {
                try {
                    String currentuser = session.getUserID();
                    // A file without jcr:content throws here and is reported as Server Error.
                    Node jcrNode = fileNode.getNode("jcr:content");
                    NodeHolder lockNode = new NodeHolder(jcrNode);

                    if (! lockNode.hasProperty(LOCK_PROPERTY)) {
                        if (lockFile) {
                            lockNode.setProperty(LOCK_PROPERTY,currentuser);
                            session.save();
                        }
                        lockProps.put(STATUS_KEY, SUCCESS_VALUE);
                    } else {
                        String lockedUser = lockNode.getString(LOCK_PROPERTY);
                        // This comparison is case-sensitive, unlike the case-insensitive owner
                        // checks in getLockStatus and isAllowedToUnlockFile.
                        if ( lockedUser.equals(currentuser)) {
                            lockProps.put(STATUS_KEY, SUCCESS_VALUE);
                        } else {
                            lockProps.put(STATUS_KEY, FAILURE_VALUE);
                            lockProps.put(ERROR_VALUE, "Locked by " + lockedUser);
                        }
                    }
                } catch (RepositoryException e) {
                    lockProps.put(STATUS_KEY, FAILURE_VALUE) ;
                    lockProps.put(ERROR_VALUE, "Server Error") ;
                    logger.warn("Error: ",e) ;
                }
            } else {
                lockProps.put(ERROR_VALUE, "Permission Error") ;
            }
            jsonObj.put(filePath, lockProps) ;
        }
        return jsonObj ;
    }

    /**
     * Reports per path whether it is locked, who owns the lock, the session user, and whether
     * owner and user match ignoring case. For example, owner editor and user Editor give isOwner
     * yes. A missing node, a collection, an absent jcr:content or any other exception yields only
     * status error for that path.
     */
    public JSONObject getLockStatus(Session session, String[] files, ResourceResolver resolver) throws Exception {
        JSONObject jsonObj = new JSONObject("{}") ;

        for (String topicPath: files) {
            JSONObject lockProps = new JSONObject("{}");
            try {
                Node fileNode = ReferenceFactory.getInstance().getReference(null,topicPath).getNode(session);
                if (fileNode == null) {
                    throw new RepositoryException("Invalid path node is not present");
                }
                Resource res = resolver.getResource(fileNode.getPath());
                if (res != null && !NodeUtils.nodeIsCollection(res)) {
                    Node jcrNode = fileNode.getNode("jcr:content");
                    lockProps.put(STATUS_KEY, jcrNode.hasProperty(LOCK_PROPERTY)?LOCKED_VALUE:UNLOCKED_VALUE);
                    // getLockOwner looks the path up again and returns an empty string when the
                    // lock property is absent.
                    String lockOwner = getLockOwner(topicPath, session );
                    lockProps.put( OWNER_KEY, lockOwner);
                    String currentuser = session.getUserID();
                    lockProps.put( CURRENTUSER_KEY, currentuser);
                    lockProps.put(ISOWNER_KEY, (lockOwner.equalsIgnoreCase(currentuser))?YES_VALUE:NO_VALUE);
                } else {
                    logger.info("locstatus:no jcr:content in the node or node is null {}", fileNode.getPath());
                    lockProps.put(STATUS_KEY, ERROR_VALUE);
                }
            } catch (Exception e) {
                lockProps.put(STATUS_KEY, ERROR_VALUE) ;
                logger.info(e.getMessage());
            }
            jsonObj.put(topicPath, lockProps);
        }
        return jsonObj;
    }

    /**
     * Adds label to one version of the file's history: the version named versionNumber or, when
     * versionNumber is null, each version that has no successors. The true flag moves the label if
     * another version already carries it, so when several versions qualify, the last one iterated
     * ends up labelled.
     */
    public void setVersionlabel(Session session, String filePath, String versionNumber, String label) throws RepositoryException {
        VersionManager versionManager = session.getWorkspace().getVersionManager();
        VersionHistory versionHistory;
        versionHistory = versionManager.getVersionHistory(filePath);
        VersionIterator versionIterator = versionHistory.getAllVersions();
        while (versionIterator.hasNext()) {
            Version version = versionIterator.nextVersion();
            String versionName = version.getName();
            if (versionNumber != null && versionName.equals(versionNumber)) {
                versionHistory.addVersionLabel(versionName, label, true);
            } else {
                if (versionNumber == null && version.getSuccessors().length == 0) {
                    versionHistory.addVersionLabel(versionName, label, true);
                }
            }
        }
    }

    /**
     * Requires all three of create, modify and delete on the path; the first one missing returns
     * false.
     */
    private static boolean hasWritePermission(String path, AccessControlManager acm) throws RepositoryException {
        String[] permissionsRequired = {
                "create",
                "modify",
                "delete"
        };
        for (String permission : permissionsRequired) {
            if (!ACLUtils.getPermission(path, permission, acm)) {
                //the accumulative permission was not sufficient
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the path, reads jcr:content and returns the lock property's value as text, or an
     * empty string when no lock is set. A path that does not resolve, or a node without
     * jcr:content, throws.
     */
    public static String getLockOwner(String path ,Session session) throws RepositoryException {
        Node fileNode = ReferenceFactory.getInstance().getReference(null,path).getNode(session);
        Node jcrNode = fileNode.getNode("jcr:content");
        return jcrNode.hasProperty(LOCK_PROPERTY)?(jcrNode.getProperty(LOCK_PROPERTY).getValue()).toString():"";
    }

    /**
     * Same as the four-argument form with the override off, so only the lock owner or an admin can
     * unlock.
     */
    public JSONObject unlockFile(Session session, String[] files, ResourceResolver resolver) throws RepositoryException, JSONException {
        return unlockFile(session, files, resolver,false);
    }
    /**
     * Allows the unlock when the lock value matches user ignoring case, when ACLUtils reports user
     * as an admin, or when the override is set. The caller must first check that the lock property
     * exists, since getProperty throws otherwise.
     */
    private boolean isAllowedToUnlockFile(Node jcrNode, UserManager uM, boolean overrideAdminOwnerCheckForTemplate, String user) throws RepositoryException {
        Boolean isOwner = ((jcrNode.getProperty(LOCK_PROPERTY)).getValue()).toString().equalsIgnoreCase(user);
        if (isOwner || (ACLUtils.isAdmin(uM.getAuthorizable(user), uM)) || overrideAdminOwnerCheckForTemplate ) {
            return true;
        }
        return false;
    }

    /****
     * @param files files to be unlocked
     * @param overrideAdminOwnerCheckForTemplate when true, the lock is removed even if the current user
     *        is neither the lock owner nor an admin
     */
    public JSONObject unlockFile(Session session, String[] files, ResourceResolver resolver, boolean overrideAdminOwnerCheckForTemplate) throws RepositoryException, JSONException {
        JSONObject jsonObj = null ;
        AccessControlManager acm = session.getAccessControlManager() ;
        UserManager uM = resolver.adaptTo(UserManager.class);
        jsonObj = new JSONObject("{}") ;
        // Each path starts as failure and becomes success only when a lock existed and this user
        // may remove it. An already unlocked file, a missing node, missing permission or a
        // repository error all stay failure, with no error text.
        for(String filePath: files) {
            JSONObject lockProps = new JSONObject("{}");
            Node fileNode = ReferenceFactory.getInstance().getReference(null,filePath).getNode(session);
            lockProps.put(STATUS_KEY, FAILURE_VALUE) ;
            if (fileNode == null) {
                jsonObj.put(filePath, lockProps) ;
                continue;
            }
            if (NodeUtils.hasCheckinCheckoutPermission(fileNode.getPath(),acm)) {
                try {
                    Node jcrNode = fileNode.getNode("jcr:content");
                    if (jcrNode.hasProperty(LOCK_PROPERTY)) {
                        Property lock_property = jcrNode.getProperty(LOCK_PROPERTY);
                        if (isAllowedToUnlockFile(jcrNode,uM, overrideAdminOwnerCheckForTemplate,session.getUserID())) {
                            lock_property.remove();
                            lockProps.put(STATUS_KEY,SUCCESS_VALUE);
                        }
                        // Saving per file persists this removal before the next path is handled.
                        session.save();
                    }
                } catch (RepositoryException e) {
                    lockProps.put(STATUS_KEY, FAILURE_VALUE) ;
                    logger.warn("Error: ",e) ;
                }
            }
            jsonObj.put(filePath, lockProps) ;
        }
        return jsonObj ;
    }
}
