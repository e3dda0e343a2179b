package com.adobe.fmdita.common;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlList;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlEntry;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.api.security.principal.PrincipalManager;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for dealing with ACLs
 */
public class ACLUtils {
    protected static final Logger LOG = LoggerFactory.getLogger(ACLUtils.class);
    /**
     * Maps short permission names to JCR privilege names. getPermission only understands these
     * keys. "replicate" is not in the jcr namespace form.
     */
    private static final Map<String, String[]> privilegesMap = new HashMap<String, String[]>();

    static {
        privilegesMap.put("read", new String[]{"{http://www.jcp.org/jcr/1.0}read"});
        privilegesMap.put("modify", new String[]{"{http://www.jcp.org/jcr/1.0}modifyProperties", "{http://www.jcp.org/jcr/1.0}versionManagement", "{http://www.jcp.org/jcr/1.0}lockManagement"});
        privilegesMap.put("create", new String[]{"{http://www.jcp.org/jcr/1.0}addChildNodes", "{http://www.jcp.org/jcr/1.0}nodeTypeManagement"});
        privilegesMap.put("delete", new String[]{"{http://www.jcp.org/jcr/1.0}removeNode", "{http://www.jcp.org/jcr/1.0}removeChildNodes"});
        privilegesMap.put("read_acl", new String[]{"{http://www.jcp.org/jcr/1.0}readAccessControl"});
        privilegesMap.put("edit_acl", new String[]{"{http://www.jcp.org/jcr/1.0}modifyAccessControl"});
        privilegesMap.put("replicate", new String[]{"crx:replicate"});
        privilegesMap.put("all", new String[]{"{http://www.jcp.org/jcr/1.0}all"});
    }


    /**
     * Assigns the specified {@code paths} with the specified {@code privileges} to the specified {@code authorizable}.
     *
     * @return {@code true} if the specified permissions were assigned successfully and {@code false} otherwise.
     */
    public static boolean assignPermissionsToUser(Authorizable user, String[] paths,
                                                  Privilege[] privileges, Session session) {
        // A RepositoryException on any path returns false. ACL changes already set on earlier
        // paths are not undone.
        try {
            // Get the Access Control Manager
            AccessControlManager aMgr = session.getAccessControlManager();

            for (String path : paths) {
                // Find the access control list for the node at the specified path
                AccessControlList acl = null;

                // Get policies
                AccessControlPolicyIterator it = aMgr.getApplicablePolicies(path);
                // A fresh applicable policy is preferred. The already-bound policy is used only
                // when none is offered.
                while (it.hasNext()) {
                    AccessControlPolicy policy = it.nextAccessControlPolicy();
                    if (policy instanceof AccessControlList) {
                        acl = (AccessControlList) policy;
                        break;
                    }
                }

                // No new policy, so get the one that is already set
                if (acl == null) {
                    AccessControlPolicy[] existingPolicies = aMgr.getPolicies(path);
                    for (AccessControlPolicy policy : existingPolicies) {
                        if (policy instanceof AccessControlList) {
                            acl = (AccessControlList) policy;
                            break;
                        }
                    }
                }

                // Add the given privileges for the user
                acl.addAccessControlEntry(user.getPrincipal(), privileges);

                // Set the policy on the node
                aMgr.setPolicy(path, acl);
            }
            return true;
        } catch (RepositoryException e) {
            // Something went wrong
            return false;
        }
    }


    /**
     * Resets the node so that only one entry remains: read is allowed for "everyone". Errors are
     * logged and otherwise ignored. Nothing happens when no Jackrabbit ACL is available.
     */
    public static void RemoveACLOnNode(String path, Session session) {
        try {
            AccessControlManager accessControlManager = session.getAccessControlManager();
            // search for a policy that can be modified
            JackrabbitAccessControlList acl = null;
            // Unlike the methods above, the policy already set is searched first, and an
            // applicable one is the fallback.
            for (AccessControlPolicy pol : accessControlManager.getPolicies(path)) {
                if (pol instanceof JackrabbitAccessControlList) {
                    acl = (JackrabbitAccessControlList) pol;
                    break;
                }
            }
            if (acl == null) {
                // try if there is an applicable policy that was not explicitely set before
                AccessControlPolicyIterator itr = accessControlManager.getApplicablePolicies(path);
                while (itr.hasNext()) {
                    AccessControlPolicy pol = itr.nextAccessControlPolicy();
                    if (pol instanceof JackrabbitAccessControlList) {
                        acl = (JackrabbitAccessControlList) pol;
                        break;
                    }
                }
            }

            if (acl != null) {
                // clear all the existing ACEs, this should leave ACL empty
                for (AccessControlEntry e : acl.getAccessControlEntries()) {
                    acl.removeAccessControlEntry(e);
                }
                // now add an entry which gives everyone read access
                PrincipalManager principalManager = AccessControlUtil.getPrincipalManager(session);
                // Looks the principal up by name. getEveryone() is used in
                // assignReadPermissionToAuthorizables.
                Principal principal = principalManager.getPrincipal("everyone");
                Privilege[] privileges = new Privilege[]{accessControlManager.privilegeFromName(Privilege.JCR_READ)};
                acl.addEntry(principal, privileges, true);
                accessControlManager.setPolicy(acl.getPath(), acl);
                // Unlike the other ACL methods here, this one saves the session itself.
                session.save();
            }
        }catch(RepositoryException e){
            LOG.error("Could not remove ACL from path [{}]. Error {}", path, e.getMessage());
        }
    }


    /**
     * Replaces the ACL on {@code path} so that only the given authorizables can read it.
     */
    public static boolean assignReadPermissionToAuthorizables(
            String[] authorizables, String path, Session session) {

        try {
            //1. get accessControl
            AccessControlManager aMgr = session.getAccessControlManager();

            // 2. Create the ACL for the node at the specified path.
            JackrabbitAccessControlList acl = null;

            if (authorizables.length != 0 && !path.equals("")) {
                for (AccessControlPolicy pol : aMgr.getPolicies(path)) {
                    if (pol instanceof JackrabbitAccessControlList) {
                        acl = (JackrabbitAccessControlList) pol;
                        break;
                    }
                }

                if (acl == null) {
                    // try if there is an applicable policy that was not
                    // explicitly set before
                    AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(path);
                    while (itr.hasNext()) {
                        AccessControlPolicy pol = itr.nextAccessControlPolicy();
                        if (pol instanceof JackrabbitAccessControlList) {
                            acl = (JackrabbitAccessControlList) pol;
                            break;
                        }
                    }
                }
                if (acl != null) {
                    // clear all the existing ACEs, deny read to everyone and grant read to the authorizables

                    //clear
                    for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                        acl.removeAccessControlEntry(ace);
                    }

                    PrincipalManager principalManager = AccessControlUtil
                            .getPrincipalManager(session);
                    Principal principal = principalManager.getEveryone();

                    // deny read for everyone
                    Privilege[] privileges = new Privilege[]{aMgr.privilegeFromName(Privilege.JCR_READ)};

                    // Denying everyone first and then allowing each authorizable depends on the
                    // later allow entries taking precedence over the earlier deny for those
                    // principals.
                    acl.addEntry(principal, privileges, false);

                    // grant read to each of the given authorizables
                    for (String authorizable : authorizables) {
                        // A principal that fails is only logged. The rest are still granted and
                        // the method still returns true.
                        try {
                            principal = principalManager.getPrincipal(authorizable);
                            acl.addEntry(principal, privileges, true);
                        } catch (RepositoryException e) {
                            String message = MessageFormat.format("Could not set permissions for authorizable `{0}` for path [{1}]. Error {2}", authorizable, path, e.getMessage());
                            LOG.error(message);
                        }
                    }
                    // Not saved here, so the caller must save the session.
                    aMgr.setPolicy(path, acl);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (RepositoryException e) {
            LOG.error("Could not set permissions for path {}. Error {}", path, e.getMessage());
            return false;
        }

    }

    /**
     * Replaces the ACL of the target path with the entries of the source path's ACL.
     *
     * @param source path which provides the ACL.
     * @param target path which receives the ACL.
     * @param session jcr session Object
     * @return boolean
     */
    public static boolean copyACL(String source, String target, Session session) {
        // Returns true even when no ACL could be found for source or target, in which case nothing
        // is copied.
        try {
            // 1. get accessControlManager
            AccessControlManager aMgr = session.getAccessControlManager();

            // 2. Find the access control list for the source
            JackrabbitAccessControlList acl = null;

            // 3. Find the access control list for the target
            JackrabbitAccessControlList aclTarget = null;

            // 4. Get the ACL from source
            for (AccessControlPolicy pol : aMgr.getPolicies(source)) {
                if (pol instanceof JackrabbitAccessControlList) {
                    acl = (JackrabbitAccessControlList) pol;
                    break;
                }
            }

            // 5. Get the ACL for target
            for (AccessControlPolicy pol : aMgr.getPolicies(target)) {
                if (pol instanceof JackrabbitAccessControlList) {
                    aclTarget = (JackrabbitAccessControlList) pol;
                    break;
                }
            }

            // The policies already set are read before any applicable ones for both paths. A
            // source with no ACL of its own then copies an empty list, which clears the target.
            if (acl == null) {
                // try if there is an applicable policy that was not explicitly
                // set before for source
                AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(source);
                while (itr.hasNext()) {
                    AccessControlPolicy pol = itr.nextAccessControlPolicy();
                    if (pol instanceof JackrabbitAccessControlList) {
                        acl = (JackrabbitAccessControlList) pol;
                        break;
                    }
                }
            }

            if (aclTarget == null) {
                // try if there is an applicable policy that was not explicitly
                // set before for target
                AccessControlPolicyIterator itr = aMgr.getApplicablePolicies(target);
                while (itr.hasNext()) {
                    AccessControlPolicy pol = itr.nextAccessControlPolicy();
                    if (pol instanceof JackrabbitAccessControlList) {
                        aclTarget = (JackrabbitAccessControlList) pol;
                        break;
                    }
                }
            }
            // neither the acl from source nor aclTarget should be null
            if (acl != null && aclTarget != null) {

                // The target is cleared first, so the result mirrors the source exactly rather
                // than merging with it.
                for (AccessControlEntry ace : aclTarget
                        .getAccessControlEntries()) {
                    aclTarget.removeAccessControlEntry(ace);
                }
                for (AccessControlEntry acEntry : acl
                        .getAccessControlEntries()){
                    // Keeps the allow or deny state of each entry along with its principal,
                    // privileges and restrictions.
                    Map<String, Value> restrictions = new HashMap<String, Value>();
                    Map<String, Value[]> mvRestrictions = new HashMap<String, Value[]>();
                    if (acEntry instanceof JackrabbitAccessControlEntry) {
                        JackrabbitAccessControlEntry jEntry = (JackrabbitAccessControlEntry) acEntry;
                        for (String name : jEntry.getRestrictionNames()) {
                            if (aclTarget.isMultiValueRestriction(name)) {
                                mvRestrictions.put(name, jEntry.getRestrictions(name));
                            } else {
                                restrictions.put(name, jEntry.getRestriction(name));
                            }
                        }
                    }
                    aclTarget.addEntry(acEntry.getPrincipal(),
                            acEntry.getPrivileges(),
                            AccessControlUtil.isAllow(acEntry),
                            restrictions, mvRestrictions);
                }
                // The policy is set on the ACL's own path and the change is not saved.
                aMgr.setPolicy(aclTarget.getPath(), aclTarget);
            }
            return true;
        } catch (RepositoryException e) {
            String message = MessageFormat.format("Could not copy ACL from [{0}] to [{1}]. Error {2}", source, target, e.getMessage());
            LOG.error(message);
            return false;
        }
    }

    /**
     * Removes the all the permissions for the specified {@code authorizable}
     * from the specified {@code path}. If the specified principal has multiple
     * entries (like one is denied while the other is allowed), all will be
     * removed.
     *
     * @param user authorizable whose permissions are removed
     * @param paths acl paths from where the permissions are removed
     * @return {@code true} if the specified permissions were removed
     *         successfully and {@code false} otherwise.
     */
    public static boolean removePermissionsFromUser(Authorizable user,
                                                    String[] paths, Session session) {
        // Set before the try so the error log can name the user. It stays "" if getID itself
        // fails.
        String userID = "";
        try {
            userID = user.getID();
            // Get the Access Control Manager
            AccessControlManager aMgr = session.getAccessControlManager();

            for (String path : paths) {
                // 1. Find the access control list for the node at the specified
                // path
                AccessControlList acl = null;

                // Get policies
                AccessControlPolicyIterator it = aMgr
                        .getApplicablePolicies(path);
                while (it.hasNext()) {
                    AccessControlPolicy policy = it.nextAccessControlPolicy();
                    if (policy instanceof AccessControlList) {
                        acl = (AccessControlList) policy;
                        break;
                    }
                }

                // No new policy, so get the one that is already set
                if (acl == null) {
                    AccessControlPolicy[] existingPolicies = aMgr.getPolicies(path);
                    for (AccessControlPolicy policy : existingPolicies) {
                        if (policy instanceof AccessControlList) {
                            acl = (AccessControlList) policy;
                            break;
                        }
                    }
                }

                // 2. Remove the user's entries
                for (AccessControlEntry ace : acl.getAccessControlEntries()) {
                    // Entries are matched by principal name, so both allow and deny entries for
                    // the user are removed.
                    if (ace.getPrincipal().getName().equals(user.getPrincipal().getName())) {
                        acl.removeAccessControlEntry(ace);
                    }
                }

                // 3. Set the modified policy on the node
                aMgr.setPolicy(path, acl);
            }
        } catch (RepositoryException e) {
            LOG.error("Could not remove permissions for user {}. Error {}", userID, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * This Method checks if the user passed by parameter, is belonging to the
     * adminstrators group
     *
     * @param user   to be checked
     * @param um user manager
     * @return true if admin
     */
    public static boolean isAdmin(Authorizable user, UserManager um) {
        try {
            // is admin
            if (user instanceof User) {
                // Only User has isAdmin. A Group skips straight to the group-membership check.
                if (((User) user).isAdmin()) {
                    return true;
                }
            }
            // otherwise check membership of the administrators group
            Authorizable auth = um.getAuthorizable("administrators");
            if (!(auth instanceof Group)) {
                return false;
            }
            Group g = (Group) auth;
            return g.isMember(user);

        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Checks if an user with 'userId' is member of group 'groupId'
     *
     * @return true if 'userId' is member of group 'groupId'
     */
    public static boolean isGroupMember(String userId, String groupId, UserManager userManager) {

        boolean isMember;

        // Any null argument or unknown user or group gives false and never throws.
        if (userId != null && groupId != null && userManager != null) {
            try {
                // Get Authorizable object for group name
                Authorizable groupAuth = userManager.getAuthorizable(groupId);
                if (!(groupAuth instanceof Group)) {
                    return false;
                }
                Group group = (Group) groupAuth;
                // Get Authorizable object for userId
                Authorizable user = userManager.getAuthorizable(userId);
                if (user != null) {
                    isMember = group.isMember(user);
                } else {
                    // Invalid user
                    isMember = false;
                }
            } catch (RepositoryException e) {
                LOG.debug(e.getMessage(), e);
                isMember = false;
            }
        } else {
            // One or more parameters not provided
            isMember = false;

        }
        return isMember;
    }

    /**
     * Returns the effective permissions for the path for the session user
     *
     * @param path    to get the permissions for
     * @param session Session object
     * @return a map of effective permissions
     */
    public static Map<String, Boolean> getEffectivePermissions(String path, Session session) {
        // The action names follow Session.hasPermission. A failed check is stored as false, so
        // every action always has an entry.
        String[] actions = new String[]{"add_node", "read", "remove", "set_property"};
        Map<String, Boolean> result = new HashMap<String, Boolean>();

        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];
            // add_node is tested on a child path under path, since adding a node means creating
            // something below it. For example "/a/b" becomes "/a/b/dummy".
            String absPath = "add_node".equals(action) ? FilenameUtils.separatorsToUnix(FilenameUtils.concat(path, "dummy")) : path;
            try {
                result.put(action, session.hasPermission(absPath, action));
            } catch (RepositoryException e) {
                LOG.error("Error in checking permission " + action + " for path " + path, e);
                result.put(action, false);
            }
        }

        return result;
    }

    /**
     * Returns a mapping of CRUD (Create, Read, Update and Delete) and their
     * associated privileges for the given {@code path}.
     */
    public static Map<String, Boolean> getCRUDPermissions(String path, AccessControlManager acm) throws RepositoryException {
        String[] permissions = new String[]{"read", "modify", "create", "delete"};
        return getPermissions(path, permissions, acm);
    }

    /**
     * Returns the mappings of the specified {@code permissions}.
     */
    public static Map<String, Boolean> getPermissions(String path, String[] permissions, AccessControlManager acm) throws RepositoryException {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        // A permission whose check throws is left out of the map rather than set to false.
        for (String p : permissions) {
            try {
                result.put(p, getPermission(path, p, acm));
            } catch (RepositoryException e) {
                LOG.error("Error in checking privilege for path " + path, e);
            }
        }
        return result;
    }

    /**
     * Returns {@code true} if the requested permission is allowed for the
     * session on the given {@code path}.
     */
    public static boolean getPermission(String path, String p, AccessControlManager acm) throws RepositoryException {
        // An unknown permission name passes null privileges to hasPrivileges.
        return acm.hasPrivileges(path, priviligesForPermission(p, acm));
    }

    /**
     * Returns list of JCR {@link Privilege}s for the given {@code permission}.
     */
    private static Privilege[] priviligesForPermission(String permission, AccessControlManager acm) {
        String[] privilegeNames = privilegesMap.get(permission);
        // Keys are case-sensitive. Anything outside privilegesMap returns null.
        if (privilegeNames == null) return null; // permission not found

        Privilege[] privileges = new Privilege[privilegeNames.length];
        for (int i = 0; i < privilegeNames.length; i++) {
            try {
                // A privilege name that fails to resolve leaves a null slot in the array, and that
                // slot is still passed on.
                privileges[i] = acm.privilegeFromName(privilegeNames[i]);
            } catch (RepositoryException e) {
                LOG.error("Error in getting privilege for privilege name " + privilegeNames[i], e);
            }
        }

        return privileges;
    }

}
