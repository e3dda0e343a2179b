/*
 * Holds one folder profile's settings (id, name, the folder paths it applies to, a user group,
 * conditional attributes, topic, map and PDF templates, and schematron files with their settings)
 * as plain mutable fields behind getters and setters. The static lookups fromId and fromName scan
 * the direct children of /var/dxml/folderprofiles for the first node whose id or name property
 * matches, then pass that node to FolderProfileService.getFolderProfileByNode to build the object.
 * getDeclaredUsers resolves the group id through a UserManager to collect the group's direct
 * members. Lookups return null instead of throwing when input is null, nothing matches or a
 * repository call fails.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.profiles.conditionalattributes.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProfile {

    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfile.class);

    public static final String GLOBAL_ID = "global-profile";
    public static final String GLOBAL_NAME = "Global Profile";

    public List<String> getSchematronFiles() {
        return schematronFiles;
    }

    public void setSchematronFiles(List<String> schematronFiles) {
        this.schematronFiles = schematronFiles;
    }

    public HashMap<String, Boolean> getSchematronSettings() {
        return schematronSettings;
    }

    public void setSchematronSettings(HashMap<String, Boolean> schematronSettings) {
        this.schematronSettings = schematronSettings;
    }

    /**
     * Every field starts out null. Getters return the stored value as is, so callers must handle
     * null, and setters keep the caller's collection rather than copying it.
     */
    protected String id = null;
    protected String name = null;
    protected List<String> paths = null;
    protected String groupId = null;
    protected List<Attribute> conditionalProfiles;
    protected List<String> topicTemplates;
    protected List<String> mapTemplates;
    protected List<String> pdfTemplates;
    protected List<String> schematronFiles;
    protected HashMap<String, Boolean> schematronSettings;

    public FolderProfile() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * Only the first path is returned. A non-null but empty list makes get(0) throw
     * IndexOutOfBoundsException instead of returning null.
     */
    public String getPath() {
        if (paths != null) {
            return paths.get(0);
        } else {
            return null;
        }
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    /**
     * The list is created on the first add. A list passed to setPaths is appended to directly, so
     * it must be modifiable: one from List.of would throw UnsupportedOperationException.
     */
    public void addPath(String path) {
        if (this.paths != null) {
            this.paths.add(path);
        } else {
            this.paths = new ArrayList<String>();
            this.paths.add(path);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<Attribute> getConditionalProfiles() {
        return conditionalProfiles;
    }

    public void setConditionalProfiles(List<Attribute> conditionalProfiles) {
        this.conditionalProfiles = conditionalProfiles;
    }

    /**
     * Does a linear scan in which the first child whose id equals profileId wins, and later
     * duplicates are ignored. Returns null for a null session or id, a missing folder, no match,
     * or a repository error outside the per-child check.
     */
    public static FolderProfile fromId(Session session, String profileId) {
        if (session != null && profileId != null) {
            try {
                if (session.nodeExists("/var/dxml/folderprofiles")) {
                    Node parentNode = session.getNode("/var/dxml/folderprofiles");
                    NodeIterator nodes = parentNode.getNodes();
                    Node profileNode = null;
                    while (nodes.hasNext()) {
                        Node cur = nodes.nextNode();
                        // A failure while reading one child is logged, and the scan moves on to
                        // the next child instead of ending the lookup.
                        try {
                            if (cur.hasProperty("id") && cur.getProperty("id").getString().equals(profileId)) {
                                profileNode = cur;
                                break;
                            }
                        } catch (RepositoryException e) {
                            LOG.warn("Error: ", e);
                        }
                    }
                    if (profileNode == null) {
                        return null;
                    }
                    // FolderProfileService converts the matched node, and its result is returned
                    // unchanged.
                    return FolderProfileService.getFolderProfileByNode(profileNode);
                }
            } catch (RepositoryException e) {
                LOG.warn("Error: ", e);
            }
        }
        return null;
    }

    /**
     * Uses the same scan as fromId but matches the name property. String.equals is exact and
     * case-sensitive, so "global profile" does not match "Global Profile".
     */
    public static FolderProfile fromName(Session session, String profileName) {
        if (session != null && profileName != null) {
            try {
                if (session.nodeExists("/var/dxml/folderprofiles")) {
                    Node parentNode = session.getNode("/var/dxml/folderprofiles");
                    NodeIterator nodes = parentNode.getNodes();
                    Node profileNode = null;
                    while (nodes.hasNext()) {
                        Node cur = nodes.nextNode();
                        try {
                            if (cur.hasProperty("name") && cur.getProperty("name").getString().equals(profileName)) {
                                profileNode = cur;
                                break;
                            }
                        } catch (RepositoryException e) {
                            LOG.warn("Error: ", e);
                        }
                    }
                    if (profileNode == null) {
                        return null;
                    }
                    return FolderProfileService.getFolderProfileByNode(profileNode);
                }
            } catch (RepositoryException e) {
                LOG.warn("Error: ", e);
            }
        }
        return null;
    }

    /**
     * Always returns a set, never null; it is empty when groupId is null or names a user, or on an
     * early repository error. Only direct members are collected, so a nested group shows up as one
     * Authorizable and its own members are not expanded.
     */
    public Set<Authorizable> getDeclaredUsers(UserManager userManager) {
        Set<Authorizable> users = new HashSet<Authorizable>();
        String groupId = getGroupId();
        try {
            if (groupId != null) {
                Authorizable groupAuth = userManager.getAuthorizable(groupId);
                // instanceof is also false for null, so an unknown group id gives an empty set
                // without a separate null check.
                if (groupAuth instanceof Group) {
                    Group group = (Group) groupAuth;
                    Iterator<Authorizable> members = group.getDeclaredMembers();
                    while (members.hasNext()) {
                        users.add(members.next());
                    }
                }
            }
        } catch (RepositoryException e) {
            // If iteration fails partway, the members added so far stay in the returned set.
            LOG.warn("Error: ", e);
        }
        return users;
    }

    public List<String> getTopicTemplates() {
        return topicTemplates;
    }

    public void setTopicTemplates(List<String> topicTemplates) {
        this.topicTemplates = topicTemplates;
    }

    public List<String> getMapTemplates() {
        return mapTemplates;
    }

    public void setMapTemplates(List<String> mapTemplates) {
        this.mapTemplates = mapTemplates;
    }

    public List<String> getPdfTemplates() {
        return pdfTemplates;
    }

    public void setPdfTemplates(List<String> pdfTemplates) {
        this.pdfTemplates = pdfTemplates;
    }
}
