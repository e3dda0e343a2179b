/*
 * Stores folder profiles as child nodes of /var/dxml/folderprofiles and reads them back as
 * FolderProfile objects. Each node holds an id, a name, folder paths, an owning user group,
 * conditional attributes, and template and schematron settings. List properties are written in
 * Java List.toString form ("[a, b]") and read back by dropping the outer brackets and splitting on
 * ", ". Attributes and schematron settings are written as JSON. getFolderProfiles is the main
 * loader: it migrates legacy conditional profiles on first use and makes sure a "global-profile"
 * exists. Path lookups pick the profile with the deepest matching folder, and attribute lists are
 * merged by attribute name.
 */
package com.adobe.fmdita.folderprofiles;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.adobe.fmdita.ditacore.SubjectSchemeDocument;
import com.adobe.fmdita.profiles.conditionalattributes.Attribute;
import com.adobe.fmdita.profiles.conditionalattributes.ValueLabel;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.Workspace;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Class for Folder-Profiles
 * Contains utility functions to read/create/delete/modify Folder-Profiles
 * 
 */
public class FolderProfileService {
    protected static final Logger LOG = LoggerFactory.getLogger(FolderProfileService.class);
    /**
     * One shared Gson instance. It writes the conditional attributes and schematron settings, and
     * it parses the profileConfigs JSON in getRootMapGivenPath.
     */
    private static final Gson GSON = new Gson();
    /**
     * Property names on a profile node. The list properties hold List.toString text;
     * SCHEMATRON_SETTINGS holds a JSON object.
     */
    private static final String TEMPLATES = "templates";
    private static final String MAP_TEMPLATES = "map_templates";
    private static final String PDF_TEMPLATES = "pdf_templates";
    private static final String SCHEMATRON_FILES = "schematron_files";
    private static final String SCHEMATRON_SETTINGS = "schematron_settings";
    /**
     * Target location for editor presets. getFolderProfiles moves the presets here from
     * EXISTING_DEFAULT_PRESETS once, and only when this path does not yet exist.
     */
    private static final String GLOBAL_PROFILE_PRESETS = "/var/dxml/folderprofiles/global-profile/presets.json";
    private static final String EXISTING_DEFAULT_PRESETS = "/var/dxml/config/presets.json";

    /*
     * Method to save a profile at /var/dxml/folderprofiles path
     * In case of failure false is returned
     */
    public static boolean saveToPath(FolderProfile profile, Session session) throws RepositoryException {
        
        // A null profile or session returns false and leaves the repository untouched.
        if(profile == null || session == null) {
            return false;
        }

        // The lookup goes by the stored "id" property, not by node name, because a node may have
        // been created under a random name after a name collision.
        Node profileNode = findNodeById(profile.getId(), session);
        if(profileNode == null) {
            // The parent folder chain is created on the first save of any profile.
            if(!session.nodeExists("/var/dxml/folderprofiles")) {
                NodeUtils.PrepareFolders(session, "/var/dxml/folderprofiles", true);
            }

            Node parentNode = session.getNode("/var/dxml/folderprofiles");

            //Assign random id to node in case of id collison
            String nodeName = profile.getId();
            // The loop only runs when a node already has this name but its id property does not
            // match. A random UUID becomes the node name in that case, while the "id" property
            // still holds the profile id.
            while(parentNode.hasNode(nodeName)) {
                nodeName = UUID.randomUUID().toString();
            }
            profileNode = parentNode.addNode(nodeName);
        }

        try {
            // The id and name are rewritten on every call, so renaming an existing profile only
            // needs another saveToPath.
            profileNode.setProperty("id", profile.getId());
            profileNode.setProperty("name", profile.getName());

            List<String> paths = profile.getPaths();

            // The legacy single-valued "path" property is cleared by setting it to null, which
            // removes it in JCR. The list now lives only in "paths".
            if(profileNode.hasProperty("path")) {
                //For backward compatibility with legacy path property
                profileNode.getProperty("path").setValue((String) null);
            }
            // Example: the list [/content/a, /content/b] is stored as the text "[/content/a,
            // /content/b]", and getFolderProfileByNode splits it back into two paths. A null list
            // removes the property.
            profileNode.setProperty("paths", paths != null ? paths.toString() : null);

            profileNode.setProperty("groupId", profile.getGroupId());

            // The attributes become plain maps with "name" and "values" keys, and Gson writes them
            // as the JSON array that jsonToConditionalAttributes parses on read.
            List<Object> conditionalProfiles = conditionalAttributesToJson(profile.getConditionalProfiles());
            profileNode.setProperty("conditionalprofiles", conditionalProfiles != null ? GSON.toJson(conditionalProfiles): null);

            List<String> templates = profile.getTopicTemplates();
            List<String> mapTemplates = profile.getMapTemplates();
            List<String> pdfTemplates = profile.getPdfTemplates();
            List<String> schematronFiles = profile.getSchematronFiles();
            HashMap<String, Boolean> schematronSettings = profile.getSchematronSettings();
            // Template and schematron lists use the same bracketed text form. getProfileDataAsList
            // drops blank entries on read, so "[]" reads back as an empty list.
            profileNode.setProperty(TEMPLATES, templates != null ? templates.toString() : null);
            profileNode.setProperty(MAP_TEMPLATES, mapTemplates != null ? mapTemplates.toString() : null);
            profileNode.setProperty(PDF_TEMPLATES, pdfTemplates != null ? pdfTemplates.toString() : null);
            profileNode.setProperty(SCHEMATRON_FILES, schematronFiles != null ? schematronFiles.toString() : null);
            // Stored as JSON because getProfileDataAsHashMap reads this property with JSONObject;
            // a stored map that fails to parse is logged and skipped on read.
            profileNode.setProperty(SCHEMATRON_SETTINGS, schematronSettings != null ? GSON.toJson(schematronSettings) : null);

            // Success only means the properties were set in the session. The caller must call
            // session.save() to persist them.
            return true;
        } catch (RepositoryException e) {
            // Properties set before the failing step stay pending in the session.
            LOG.error("Error: ", e);
            return false;
        }
    }

    /*
     * Method to find a profile node by its id
     * Returns null in case of errors
     */
    public static Node findNodeById(String id, Session session) {
        // Without a session there is nothing to search, so null is returned.
        if(session == null) {
            return null;
        }

        try {
            if(!session.nodeExists("/var/dxml/folderprofiles")) {
                return null;
            }

            Node parentNode = session.getNode("/var/dxml/folderprofiles");
            NodeIterator nodes = parentNode.getNodes();
            // Every child node is scanned linearly, and the first one whose "id" equals the
            // argument is returned. A null id never matches, because String.equals(null) is false.
            while(nodes.hasNext()) {
                Node cur = nodes.nextNode();
                try {
                    if(cur.hasProperty("id") && cur.getProperty("id").getString().equals(id)) {
                        return cur;
                    }
                } catch (RepositoryException e) {
                    LOG.error("Error: ", e);
                }
            }
            
            return null;
        } catch (RepositoryException e) {
            LOG.error("Error: ", e);
            return null;
        }
    }

    /*
     * Method to fetch all folder-profiles
     * Returns null if no session is given
     */
    public static List<FolderProfile> getFolderProfiles(Session session, ResourceResolver fmditaResolver) {
        // A null session gives null rather than an empty list, so callers can tell "no session"
        // apart from "no profiles".
        if(session == null) {
            return null;
        }

        // When the parent folder is missing, getAllProfileNodes returns an empty list, not null.
        List<Node> profileNodes = getAllProfileNodes(session);
        if(profileNodes == null) {
            return null;
        }

        List<FolderProfile> profiles = new ArrayList<>();
        for(Node profileNode : profileNodes) {
            // Nodes that lack required properties are skipped without any log entry.
            if(isValidProfileNode(profileNode)) {
                FolderProfile profile = getFolderProfileByNode(profileNode);
                if(profile != null) {
                    profiles.add(profile);
                }
            }
        }

        // Legacy conditional profiles are migrated only when no valid folder profile was loaded at
        // all, that is, on the first run. With a null fmditaResolver the migration returns an
        // empty list.
        if(profiles.size() == 0) {
            profiles.addAll(createFolderProfilesFromConditionalProfiles(fmditaResolver, profiles));
        }

    try {
            // After loading and any migration, a global profile is created if none exists.
            // createGlobalProfile returns null for a null resolver, so lookups such as
            // getProfileByPath never create one.
            if(!globalProfilePresent(profiles)) {
                FolderProfile globalProfile = createGlobalProfile(fmditaResolver);

                if(globalProfile != null) {
                    profiles.add(globalProfile);
                }
            } else {
                // The existing global profile is read again from the repository so that missing
                // template lists can be filled with the defaults from TemplatesConfig.
                FolderProfile globalProfile = getGlobalProfile(session);
                boolean bChange = false;
                if(globalProfile.getTopicTemplates() == null) {
                    bChange = true;
                    globalProfile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
                }
                if (globalProfile.getMapTemplates() == null) {
                    bChange = true;
                    globalProfile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
                }
                if(globalProfile.getPdfTemplates() == null) {
                    bChange = true;
                    globalProfile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));
                }

                // The profile is written and saved only if at least one template list was filled
                // in, which avoids a write on every load.
                if(bChange) {
                    saveToPath(globalProfile, session);
                    session.save();
                }
                // Session.move is a transient change. It reaches the repository only when this
                // session is saved later.
                if(!session.nodeExists(GLOBAL_PROFILE_PRESETS) && session.nodeExists(EXISTING_DEFAULT_PRESETS)){
                    session.move(EXISTING_DEFAULT_PRESETS,GLOBAL_PROFILE_PRESETS);
                }
            }
        } catch (RepositoryException e) {
            // Any repository error in this block is logged, and the profiles collected so far are
            // still returned.
            LOG.error("Couldn't create global profile: ", e);
        }
        return profiles;
    }


    /**
     * Turns each legacy node under /var/dxml/conditionalprofiles into folder profiles. A node
     * named "Global Profile", or one without paths, maps to the single global profile. Any other
     * node yields one new profile for each path not already claimed. The node's attribute JSON is
     * copied onto every profile it produced. Each profile is saved, and the session is saved after
     * each legacy node.
     */
    private static List<FolderProfile> createFolderProfilesFromConditionalProfiles(ResourceResolver resolver, List<FolderProfile> existingProfiles) {
        List<FolderProfile> newProfiles = new ArrayList<>();

        if(resolver == null) {
            return newProfiles;
        }

        Session session = resolver.adaptTo(Session.class);

        try {
            FolderProfile globalProfile = null;

            // These three lists keep ids, names and paths unique across the existing profiles and
            // the profiles created during this run.
            List<String> existingProfileIds = new ArrayList<>();
            List<String> existingProfilePaths = new ArrayList<>();
            List<String> existingProfileNames = new ArrayList<>();

            for(FolderProfile profile : existingProfiles) {
                String profileId = profile.getId();
                existingProfileIds.add(profileId);

                // The global profile's paths are never collected, because the global profile does
                // not own folders.
                if(!"global-profile".equals(profileId)) {
                    for(String path : profile.getPaths()) {
                        existingProfilePaths.add(path);
                    }
                }
            }

            if(session.nodeExists("/var/dxml/conditionalprofiles")) {
                Node conditionalProfileNode = session.getNode("/var/dxml/conditionalprofiles");
                NodeIterator iter = conditionalProfileNode.getNodes();

                while(iter.hasNext()) {
                    Node profileNode = iter.nextNode();

                    // Legacy nodes without a "name" property are skipped entirely.
                    if(profileNode.hasProperty("name")) {
                        String profileName = profileNode.getProperty("name").getValue().toString();

                        // This list collects the profiles produced from the current legacy node
                        // only, so its attributes are applied just to them.
                        List<FolderProfile> profiles = new ArrayList<>();
                    
                        if(profileName.equals("Global Profile")){
                            // The global profile is created on first need, which also saves it,
                            // and is reused for every later legacy node that maps to it.
                            if(globalProfile == null) {
                                globalProfile = createGlobalProfile(resolver);
                            }

                            profiles.add(globalProfile);

                            existingProfileIds.add(globalProfile.getId());
                            existingProfileNames.add(globalProfile.getName());
                        } else {
                            // getValues needs a multi-valued "paths" property. If the property is
                            // missing or single-valued, an exception is thrown and the outer catch
                            // ends the whole migration.
                            Value[] paths = profileNode.getProperty("paths").getValues();

                            // The suffix counter is shared by all paths of one legacy node.
                            // Example: for name "Legal" with two new paths, the first profile gets
                            // "Legal" and the second gets "Legal0".
                            int suffix = 0;

                            if(paths.length == 0) {
                                if(globalProfile == null) {
                                    globalProfile = createGlobalProfile(resolver);
                                }

                                profiles.add(globalProfile);
                                existingProfileIds.add(globalProfile.getId());
                                existingProfileNames.add(globalProfile.getName());
                            } else {
                                for(Value pathVal : paths) {
                                    String path = pathVal.getString();

                                    // Empty paths, and paths that an earlier profile already owns,
                                    // are skipped, so each path ends up with at most one profile.
                                    if(!StringUtils.isEmpty(path) && !existingProfilePaths.contains(path)) {
                                        FolderProfile profile = new FolderProfile();

                                        String profileId = getRandomId(existingProfileIds);
                                        profile.setId(profileId);

                                        String folderprofileName = profileName;
                                        // Numbers are appended until the name is unused, for
                                        // example "Legal", then "Legal0", then "Legal1".
                                        while(existingProfileNames.contains(folderprofileName)) {
                                            folderprofileName = profileName + suffix;
                                            suffix++;
                                        }
                                        profile.setName(folderprofileName);

                                        profile.addPath(path);

                                        profiles.add(profile);

                                        existingProfileIds.add(profileId);
                                        existingProfileNames.add(folderprofileName);
                                        existingProfilePaths.add(path);

                                        profile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
                                        profile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
                                        profile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));
                                        // Each migrated profile gets a new group with no members,
                                        // named "folderprofile-" plus its id unless that name is
                                        // taken.
                                        profile.setGroupId(createGroup(profile, new HashSet<>(), resolver));
                                    }
                                }
                            }
                        }

                        // The legacy "attributes" property is a JSON array in the same format that
                        // jsonToConditionalAttributes reads.
                        if(profileNode.hasProperty("attributes")) {
                            JSONArray attributes = new JSONArray(profileNode.getProperty("attributes").getString());

                            List<Attribute> conditionalAttributes = jsonToConditionalAttributes(attributes);

                            for(FolderProfile profile : profiles) {
                                // The global profile keeps the attributes it already had: they are
                                // appended after the legacy node's attributes.
                                if(profile == globalProfile && globalProfile.conditionalProfiles != null) {
                                    conditionalAttributes.addAll(globalProfile.conditionalProfiles);
                                }
                                profile.setConditionalProfiles(conditionalAttributes);
                            }
                        }

                        for(FolderProfile profile : profiles) {
                            saveToPath(profile, session);
                            newProfiles.add(profile);
                        }

                        // Saving after each legacy node keeps the earlier nodes' profiles
                        // persisted even if a later node fails.
                        session.save();
                    }

                }
            }
        } catch (Exception ex) {
            // Every failure ends up here and is logged without the exception. The profiles created
            // before the failure are still returned.
            LOG.error("Could not create Conditional Profiles");
        }

        return newProfiles;
    }

    /**
     * Draws random UUIDs until one is not in the list. A null list accepts the first UUID drawn.
     */
    private static String getRandomId(List<String> existingIds) {
        String id = UUID.randomUUID().toString();
        while(existingIds != null && existingIds.contains(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }


    /*
     * To check if a node has id, name, path & groupId as properties or not
     * 
     */
    private static boolean isValidProfileNode(Node node) {
        if(node == null) {
            return false;
        }

        try {
            if(!node.hasProperty("id") || !node.hasProperty("name")) {
                return false;
            }

            // A normal profile needs either the current "paths" property or the legacy "path"
            // property. The global profile is exempt from this check and from the groupId check
            // below.
            if(!node.hasProperty("path") && !node.hasProperty("paths") && !node.getProperty("id").getString().equals("global-profile")) {
                return false;
            }
            
    
        
            if(!node.hasProperty("groupId") && !node.getProperty("id").getString().equals("global-profile")) {
                return false;
            }
    
            return true;
        } catch (RepositoryException e) {
            LOG.error("Error: ", e);
            return false;
        }
    }

    /*
     * Method to get FolderProfile object for a node
     * Returns null in case of errors
     * 
     */
    public static FolderProfile getFolderProfileByNode(Node node) {
        // Any missing required property throws a RepositoryException, which the outer catch turns
        // into a null result.
        if(node == null) {
            return null;
        }
        try {
            FolderProfile profile = new FolderProfile();
            String id = node.getProperty("id").getString();
            profile.setId(id);

            profile.setName(node.getProperty("name").getString());

            // The global profile gets no paths and no group. Only the other profiles read those
            // properties.
            if(!"global-profile".equals(id)) {
                try {
                    if(node.hasProperty("paths")) {
                        String paths = node.getProperty("paths").getString();
                        // The first and last characters (the brackets) are removed, and the rest
                        // is split. Example: "[/content/a, /content/b]" becomes "/content/a,
                        // /content/b", then two paths.
                        paths = paths.substring(1, paths.length() - 1);
                        String[] folderPaths = paths.split(", ");
                        profile.setPaths(Arrays.asList(folderPaths));
                    } else {
                        // Legacy nodes store a single folder in "path".
                        profile.addPath(node.getProperty("path").getString());
                    }
                } catch (Exception e) {
                    // Errors while parsing paths are logged, and the profile is still returned,
                    // without paths.
                    LOG.error("Error: ", e);
                }
                // A missing groupId on a non-global node throws here, and the whole method returns
                // null.
                profile.setGroupId(node.getProperty("groupId").getString());
            }

            if(node.hasProperty("conditionalprofiles")) {
                try {
                    // Malformed attribute JSON is logged and leaves the profile's conditional
                    // attributes unset.
                    JSONArray attributes = new JSONArray(node.getProperty("conditionalprofiles").getString());
                    profile.setConditionalProfiles(jsonToConditionalAttributes(attributes));
                } catch (JSONException e) {
                    LOG.error("Error: ", e);
                }
            }
            // Each list property is handed to its setter only when it exists on the node. An
            // absent property leaves that setter uncalled.
            getProfileDataAsList(node, TEMPLATES, profile::setTopicTemplates);
            getProfileDataAsList(node, MAP_TEMPLATES, profile::setMapTemplates);
            getProfileDataAsList(node, PDF_TEMPLATES, profile::setPdfTemplates);
            getProfileDataAsList(node, SCHEMATRON_FILES, profile::setSchematronFiles);
            if(node.hasProperty(SCHEMATRON_SETTINGS)) {
                try {
                    getProfileDataAsHashMap(node, SCHEMATRON_SETTINGS, profile::setSchematronSettings);
                } catch (JSONException e) {
                    LOG.error("JSON Exception in profile data ", e);
                }
            }

            return profile;
        } catch (RepositoryException e) {
            LOG.error("Error: ", e);
            return null;
        }
    }

    /**
     * Parses a JSON object whose values must be booleans, for example {"rule1":true} becomes rule1
     * to true. The map goes to the callback only when the property exists. A non-boolean value
     * makes getBoolean throw a JSONException, which the caller logs.
     */
    private static void getProfileDataAsHashMap(Node node, String property,
            Consumer<HashMap<String, Boolean>> callback) throws JSONException{
                String profileData = NodeUtils.getStringProperty(node, property, null);
                HashMap<String, Boolean> map = new HashMap<String, Boolean>();

                if (profileData != null) {

                    JSONObject obj = new JSONObject(profileData);
                    Iterator<String> iterator = obj.keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        map.put(key, obj.getBoolean(key));
                    }

                    callback.accept(map);
                }

    }

    /**
     * Reverses saveToPath's List.toString encoding. Example: "[t1, t2]" becomes "t1, t2", then
     * [t1, t2]. "[]" becomes an empty string, and the blank filter turns that into an empty list.
     */
    private static void getProfileDataAsList(Node node, String propertyName, Consumer<List<String>> callback) {
        String profileData = NodeUtils.getStringProperty(node, propertyName, null);
        if(profileData != null) {
            // This assumes the stored text begins and ends with the brackets that List.toString
            // adds.
            int openBracketIndex = 1;
            int closingBracketIndex = profileData.length() - 1;
            profileData = profileData.substring(openBracketIndex, closingBracketIndex);
            callback.accept(Arrays.stream(profileData.split(", ")).filter(StringUtils::isNotBlank).collect(Collectors.toList()));
        }
    }

    /*
     * Method to get all nodes from /var/dxml/folderprofiles path
     * Returns null if no session is given
     */
    private static List<Node> getAllProfileNodes(Session session) {
        // A missing parent folder gives an empty list. On a repository error, the nodes collected
        // so far are returned.
        if(session == null) {
            return null;
        }

        List<Node> nodes = new ArrayList<>();

        try {
            if(session.nodeExists("/var/dxml/folderprofiles")) {
                Node parentNode = session.getNode("/var/dxml/folderprofiles");
                NodeIterator iterator = parentNode.getNodes();

                while(iterator.hasNext()) {
                    nodes.add(iterator.nextNode());
                }
            }
        } catch (RepositoryException e) {
            LOG.error("Couldn't get profile nodes", e);
        }
        return nodes;
    }

    /*
     * Method to convert JSONArray of conditional profiles to
     * List of Attributes
     * Returns null if the given array is null
     * 
     */
    public static List<Attribute> jsonToConditionalAttributes(JSONArray conditionalProfiles) throws JSONException {    
        // Expects [{"name":..., "values":[{"value","label", optional "backcolor", optional
        // "color"}]}].
        if(conditionalProfiles == null) {
            return null;
        }
        
        List<Attribute> attributes = new ArrayList<>();
        for(int i = 0; i < conditionalProfiles.length(); i++) {
            JSONObject attributeObj = conditionalProfiles.getJSONObject(i);

            // Entries without a "name" are skipped.
            if(attributeObj.has("name")) {
                String name = attributeObj.getString("name");

                List<ValueLabel> valueLabels = new ArrayList<>();

                if(attributeObj.has("values")) {
                    JSONArray values = attributeObj.getJSONArray("values");
                    for(int j = 0; j < values.length(); j++) {
                    
                        JSONObject valueObj = values.getJSONObject(j);
                        
                        ValueLabel valueLabel;
                        // "color" is only read when "backcolor" is present as well.
                        if(valueObj.has("backcolor")) {
                            if(valueObj.has("color")) {
                                // A missing "value" or "label" makes getString throw a
                                // JSONException, which ends the whole conversion.
                                valueLabel = new ValueLabel(valueObj.getString("value"), valueObj.getString("label"), valueObj.getString("backcolor"), valueObj.getString("color"));
                            } else {
                                valueLabel = new ValueLabel(valueObj.getString("value"), valueObj.getString("label"), valueObj.getString("backcolor"));
                            }
                        } else {
                            valueLabel = new ValueLabel(valueObj.getString("value"), valueObj.getString("label"));
                        }

                        valueLabels.add(valueLabel);
                    }
                }

                // An attribute without "values" becomes an Attribute with an empty array.
                attributes.add(new Attribute(name, valueLabels.toArray(new ValueLabel[valueLabels.size()])));
            }
        }

        return attributes;
    }

    /*
     * Method to convert list of Attributes to
     * a JSON-serializable list of conditional profiles
     * Returns null if the given list is null
     * 
     */
    public static List<Object> conditionalAttributesToJson(List<Attribute> attributes) {
        // Produces the structure that jsonToConditionalAttributes reads back, using plain maps so
        // that Gson writes them as JSON objects.
        if(attributes == null) {
            return null;
        }

        List<Object> conditionalProfiles = new ArrayList<>();

        for(Attribute attribute : attributes) {
            Map<String, Object> attributeMap = new HashMap<>();
            attributeMap.put("name", attribute.getName());
            
            List<Object> values = new ArrayList<>();
            for(ValueLabel valueLabel : attribute.getValues()) {
                Map<String, String> valueLabelMap = new HashMap<>();
                valueLabelMap.put("value", valueLabel.getValue());
                valueLabelMap.put("label", valueLabel.getLabel());
                // Both color keys are always put, even when a ValueLabel has no colors.
                valueLabelMap.put("backcolor", valueLabel.getBackColor());
                valueLabelMap.put("color", valueLabel.getColor());
                values.add(valueLabelMap);
            }
            
            attributeMap.put("values", values);

            conditionalProfiles.add(attributeMap);
        }

        return conditionalProfiles;

    }

    /**
     * Passes override = true, so the profile's existing attributes are replaced by the given ones.
     */
    public static void addAttributeProfiles(List<String> attributeNames, List<String> values, List<String> labels, String profileName, Session session, UserManager userManager) throws Exception {
        addAttributeProfiles(attributeNames, values, labels, true, profileName, session, userManager);
    }

    /*
     * Method to add/overwrite attribute profiles in given folder-profile
     * Throws exception in case of errors
     */
    public static void addAttributeProfiles(List<String> attributeNames, List<String> values, List<String> labels, boolean override, String profileName, Session session, UserManager userManager) throws Exception {
        // throwException logs and throws, so a failed check stops the method before any change is
        // made.
        if(attributeNames == null || values == null || labels == null || profileName == null || session == null || userManager == null) {
            throwException("Null parameter present, aborting addAttributeProfiles action");
        }

        // The three lists are parallel: index i gives one attribute name with one value and label.
        if(attributeNames.size() != values.size() || values.size() != labels.size()) {
            throwException("attributeNames, values, and labels list should should be of same size, aborting addAttributeProfiles action");
        }

        FolderProfile profile = FolderProfile.fromName(session, profileName);
        if(profile == null) {
            throwException("FolderProfile " + profileName + " doesn't exist, aborting addAttributeProfiles action");
        }

        // The caller must be a global admin or a member of the profile's own group.
        boolean isGlobalAdmin = ACLUtils.isAdmin(userManager.getAuthorizable(session.getUserID()), userManager);
        boolean isFolderAdmin = ACLUtils.isGroupMember(session.getUserID(), profile.getGroupId(), userManager);

        if(!isGlobalAdmin && !isFolderAdmin) {
            throwException("User not authorized to modify folder-profile");
        }

        Map<String, List<ValueLabel>> attrMap = new HashMap<>();
        
        // Without override, the existing attributes seed the map and new pairs are appended.
        // Example: existing platform=[linux] plus ("platform","mac","Mac") gives platform=[linux,
        // mac]. Duplicate pairs are kept, because these are lists.
        if(!override) {
            List<Attribute> oldAttributesList = profile.getConditionalProfiles();
            if(oldAttributesList != null) {
                for(Attribute attribute: oldAttributesList) {
                    String attr = attribute.getName();
                    ValueLabel[] vals = attribute.getValues();

                    if(attrMap.get(attr) == null) {
                        attrMap.put(attr, new ArrayList<>());
                    }

                    List<ValueLabel> pairs = attrMap.get(attr);
                    pairs.addAll(Arrays.asList(vals));
                }
            }
        }

        List<Attribute> attributeList = new ArrayList<>();

        for(int i = 0; i < attributeNames.size(); i++) {
    
                String attr = attributeNames.get(i);
                String val = values.get(i);
                String label = labels.get(i);
    
                if(attrMap.get(attr) == null) {
                    attrMap.put(attr, new ArrayList<>());
                }
    
                List<ValueLabel> pairs = attrMap.get(attr);
                pairs.add(new ValueLabel(val, label));
        
            
        }


        // Iterating a HashMap means the order of attributes in the saved profile is not defined.
        for(String attr: attrMap.keySet()) {
            List<ValueLabel> pairs = attrMap.get(attr);

            attributeList.add(new Attribute(attr, pairs.toArray(new ValueLabel[pairs.size()])));
        }

        profile.setConditionalProfiles(attributeList);
        // The change is written and saved at once, unlike most other writers in this class.
        saveToPath(profile, session);
        session.save();
    }


    /**
     * Logs the message before throwing it, so rejected calls show up in the log even if the caller
     * swallows the exception.
     */
    private static void throwException(String err) throws Exception {
        LOG.error(err);
        throw new Exception(err);
    }

    /*
     * Method to check if global-profile present in profiles or not
     * 
     */
    private static boolean globalProfilePresent(List<FolderProfile> profiles) {
        // The global profile is recognized only by its fixed id "global-profile".
        if(profiles == null) {
            return false;
        }

        for(FolderProfile profile : profiles) {
            if("global-profile".equals(profile.getId())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Function to add default configs to Folder Profiles that have none
     */
    
    public static void updateConfigForFolderProfiles(Session session, List<FolderProfile> profiles) {
            // Each profile node is looked up under its id as the node name. A profile without
            // "profileConfigs" gets a copy of the value stored on the /var/dxml/folderprofiles
            // folder node.
            try{
                if(profiles != null){
                    for (FolderProfile profile : profiles) {
                        String id = profile.getId();
                        String globalProfilepath = "/var/dxml/folderprofiles/"+id;
                        String defaultGlobalProfilePath = "/var/dxml/folderprofiles/";
                        Node defaultGlobalProfileNode = session.getNode(defaultGlobalProfilePath);
                        Node profileNode = session.getNode(globalProfilepath);
                        if(!profileNode.hasProperty("profileConfigs")){
                            // If the folder node lacks "profileConfigs", this throws. The error is
                            // logged, and nothing from this call is saved.
                            String globalDefaultConfigs = defaultGlobalProfileNode.getProperty("profileConfigs").getString();
                            profileNode.setProperty("profileConfigs",globalDefaultConfigs);
                        }
                    }
                    // A single save after the loop, so either all copied configs are persisted or,
                    // on an exception, none are.
                    session.save();
                }
            }
            catch(Exception e){
                LOG.error("Error while updating configs for Folder Profiles",e.getMessage());
            }
    }

    /**
     * Copies the folder node's "globalDefaultConfigs" into the global profile's "profileConfigs"
     * when that property is absent. This method does not save; createGlobalProfile saves right
     * after calling it.
     */
    public static void addConfigsForGlobalProfile(Session session) {
        try{
            String globalProfilepath = "/var/dxml/folderprofiles/global-profile";
            String defaultGlobalProfilePath = "/var/dxml/folderprofiles/";
            Node defaultGlobalProfileNode = session.getNode(defaultGlobalProfilePath);
            Node globalProfileNode = session.getNode(globalProfilepath);
            if(!globalProfileNode.hasProperty("profileConfigs")){
                String globalDefaultConfigs = defaultGlobalProfileNode.getProperty("globalDefaultConfigs").getString();
                globalProfileNode.setProperty("profileConfigs",globalDefaultConfigs); 
            }
        }
        catch(Exception e){
            LOG.error(e.getMessage());
        } 
    }

    /*
     * Method to create a global profile object
     * Created profile should be stored at /var/dxml/folderprofiles/global-profile path
     */
    private static FolderProfile createGlobalProfile(ResourceResolver resolver) throws RepositoryException {
        // Returns null for a null resolver, which is how lookups made with a null resolver avoid
        // creating the profile.
        if(resolver == null) {
            return null;
        }

        Session session = resolver.adaptTo(Session.class);

        FolderProfile profile = new FolderProfile();
        profile.setId("global-profile");
        profile.setName("Global Profile");
        profile.setTopicTemplates(TemplatesConfig.getDefaultTopicTemplateIds(session));
        profile.setMapTemplates(TemplatesConfig.getDefaultMapTemplateIds(session));
        profile.setPdfTemplates(TemplatesConfig.getDefaultPDFTemplateIds(session));

        // Order matters. saveToPath creates the node that addConfigsForGlobalProfile reads.
        // session.save() then persists it before addDefaultPreset copies under it at the workspace
        // level, which only sees saved nodes.
        saveToPath(profile, session);
        addConfigsForGlobalProfile(session);
        session.save();
        addDefaultPreset(session);

        return profile;
    }

    /**
     * Copies the preset tree only when the source exists and the target does not. Workspace.copy
     * writes directly to the workspace, so no session.save is needed.
     */
    public static void addDefaultPreset(Session session) {
        try {
            if (session.nodeExists("/libs/fmdita/xmleditor/presets") && !session.nodeExists(PathUtils.appendPath("/var/dxml/folderprofiles/global-profile", "presets"))) {
                LOG.info("Copying preset resources start");
                Workspace workspace = session.getWorkspace();
                workspace.copy("/libs/fmdita/xmleditor/presets", PathUtils.appendPath("/var/dxml/folderprofiles/global-profile", "presets"));
                LOG.info("Copying preset resources end");
            }
        } catch (ItemExistsException e) {
            LOG.info("Node already present at target location. Please compare the node manually", e);
        } catch (RepositoryException e) {
            LOG.info("Error in copying node. Please check or contact support", e);
        }
    }

    /*
     * Global Profile Node
     * Returns Profile
     */
    public static FolderProfile getGlobalProfile(Session session) {
        // Any failure, including a missing profile, is logged and returns null.
        try {
            FolderProfile profile = FolderProfile.fromId(session, "global-profile");
            return profile;
        } catch(Exception ex) {
            LOG.error("Error in fetching global profile", ex.getMessage());
            return null;
        }
    }

    /*
     * Method to delete a profile
     * Throws in case of errors
     */
    public static boolean deleteProfile(String id, Session session, ResourceResolver resolver) throws Exception {
        // The profile's group is removed and committed first, then the node is removed and both
        // the resolver and the session are saved.
        Node profileNode = FolderProfileService.findNodeById(id, session);
        if(profileNode == null) {
            throw new Exception("Profile not found");
        }
        FolderProfileService.deleteProfileGroup(profileNode, resolver);
        profileNode.remove();
        resolver.commit();
        session.save();
        return true;
    }
    
    /*
     * Method to create a group and add given users as member to it
     * Throws in case of error
     */
    public static String createGroup(FolderProfile profile, Set<String> userIds, ResourceResolver resolver) throws RepositoryException {
        // Returns null when any argument is null, without creating a group.
        if(profile == null || userIds == null || resolver == null) {
            return null;
        }

        // Example: profile id "abc" gives group "folderprofile-abc". Without an id, a random UUID
        // is used.
        String groupId = profile.getId() != null ? "folderprofile-" + profile.getId() : UUID.randomUUID().toString();
        UserManager userManager = resolver.adaptTo(UserManager.class);
        
        // If any user or group already has that ID, new UUIDs are drawn until one is free.
        while(userManager.getAuthorizable(groupId) != null) {
            groupId = UUID.randomUUID().toString();
        }
        Group group = userManager.createGroup(groupId);

        // Unknown user ids are skipped silently. The new group is not committed here, so the
        // caller must persist it.
        for(String userId : userIds) {
            Authorizable user = userManager.getAuthorizable(userId);
            if(user != null) {
                group.addMember(user);
            }
        }

        return group.getID();
    }

    /*
     * To delete the group of a profile node
     * Returns false if nothing was deleted or in case of errors
     */
    private static boolean deleteProfileGroup(Node profileNode, ResourceResolver resolver) {
        // Returns false when there is no groupId or no such authorizable, so deleteProfile still
        // removes the node in those cases.
        if(profileNode == null || resolver == null) {
            return false;
        }

        try {
            if(!profileNode.hasProperty("groupId")) {
                return false;
            }

            String groupId = profileNode.getProperty("groupId").getString();

            if(groupId == null) {
                return false;
            }

            UserManager userManager = resolver.adaptTo(UserManager.class);
            Authorizable group = userManager.getAuthorizable(groupId);
            if(group == null) {
                return false;
            }

            // Removing and committing here makes the group deletion persist on its own,
            // independent of the later session save.
            group.remove();
            resolver.commit();

            return true;
        } catch (RepositoryException | PersistenceException e) {
            LOG.error("Error in deleting profile group", e);
        }
        return false;
    }


    /*
     * Method to update users to a folder-profile group
     * Removes members that are not in usersIds and adds the users which are not yet members
     * 
     * In case of wrong group id, a new group is created
     * Returns true if updated, returns false otherwise
     */
    public static boolean updateUsers(Set<String> usersIds, FolderProfile profile, ResourceResolver resolver) {
        // Null arguments return false without any change.
        if(usersIds == null || profile == null || resolver == null) {
            return false;
        }

        try {
            String groupId = profile.getGroupId();
            UserManager userManager = resolver.adaptTo(UserManager.class);


            // When the stored groupId does not resolve to a group, a new group is created with
            // exactly the requested users. Only the profile object's groupId changes, so the
            // caller must save the profile.
            Authorizable groupAuth = userManager.getAuthorizable(groupId);
            if(!(groupAuth instanceof Group)) {
                LOG.info("Profile " + profile.getName() + " has groupId set as '" + groupId + "', which is not a group. Creating new group...");
                groupId = FolderProfileService.createGroup(profile, usersIds, resolver);
                profile.setGroupId(groupId);
                return true;
            }

            Group group = (Group) groupAuth;

            Set<String> existingMembers  = new HashSet<>();

            // Only direct members are compared; members inherited through nested groups are
            // ignored.
            Iterator<Authorizable> groupIter = group.getDeclaredMembers();

            while(groupIter.hasNext()) {
                try {
                    existingMembers.add(groupIter.next().getID());
                } catch (RepositoryException e) {
                    LOG.error("Error: ", e);
                }
            }

            // These are set differences. Example: members {a,b} and requested {b,c} give toAdd={c}
            // and toRemove={a}.
            Set<String> toAdd = new HashSet<>();
            toAdd.addAll(usersIds);
            toAdd.removeAll(existingMembers);

            Set<String> toRemove = new HashSet<>();
            toRemove.addAll(existingMembers);
            toRemove.removeAll(usersIds);

            // A failure for one user is logged, and the method still returns true. Membership
            // changes are not committed here.
            for(String userId : toAdd) {
                try {
                    Authorizable user = userManager.getAuthorizable(userId);
                    if(user != null) {
                        group.addMember(user);
                    }
                } catch(RepositoryException e) {
                    LOG.error("Error: ", e);
                }
            }

            for(String userId : toRemove) {
                try {
                    Authorizable user = userManager.getAuthorizable(userId);
                    if(user != null) {
                        group.removeMember(user);
                    }
                } catch (RepositoryException e) {
                    LOG.error("Error: ", e);
                }
            }

            return true;
        } catch (RepositoryException e) {
            LOG.error("Error: ", e);
            return false;
        }
    }
    /*
     * The function to get conditional profiles from path and subject scheme document (wherever necessary) and
     * return merged conditional profile.
     */
    public static List<Attribute> getMergedProfiles(String path, String docPath, Session session) {
        // Path-based attributes (global plus folder) come first, then the subject scheme
        // attributes, merged by attribute name. A HashMap is used, so the order of the returned
        // attributes is not defined.
        List<Attribute> pathProfiles = new ArrayList<>();
        try {
            pathProfiles = getMergedProfileFromPath(path, session);
        } catch (
                Exception e) {
            LOG.error("Error in fetching profiles from Path. ", e.getMessage());
        }

        List<Attribute> docProfiles = new ArrayList<>();

        try {
            // With a null docPath, only the path-based attributes are returned.
            if(docPath!=null) {
                docProfiles = getProfilesFromSubjectSchemeDoc(docPath, session);
            }
        } catch (RepositoryException e) {
            LOG.error("Couldn't locate subject scheme document in repository. ", e.getMessage());
        } catch (Exception e){
            LOG.error("Error in fetching profiles from Subject Scheme document.");
        }

        List<Attribute> mergedProfiles = new ArrayList<>();
        Map<String, Attribute> map = new HashMap<>();

        for(Attribute attr: pathProfiles) {
            map.put(attr.getName(), mergeWithMap(attr, map));
        }

        for(Attribute attr: docProfiles) {
            map.put(attr.getName(), mergeWithMap(attr, map));
        }

        for(String name: map.keySet()){
            mergedProfiles.add(map.get(name));
        }
        return mergedProfiles;
    }


    /*
     *
     * This function receives a ditamap path as input, then conditional profiles are fetched and merged for all its dependencies
     * dependencies are topic files, moduletables, table files etc. which will pick up conditional profiles configured on folderprofile
     */
    public static List<Attribute> getMergedProfileForDitamap(String sourcePath, Session session) {
        // Merges the attributes that apply to every file a ditamap depends on. The global
        // attributes come first, then those of each distinct parent folder of the dependencies.
        List<Attribute> res = new ArrayList<>();
        try {
            DependencyParser parser = new DependencyParser(session.getNode(sourcePath));
            List<Node> dependencies = parser.bfsTraversal(session);
            // Dependencies are reduced to their parent folders, so each folder's profile is looked
            // up only once.
            HashSet<String> parentPaths = new HashSet<>();
            for(Node dependency: dependencies) {
                parentPaths.add(dependency.getParent().getPath());
            }
            FolderProfile globalProfile = FolderProfile.fromId(session, "global-profile");
            List<Attribute> global_attrs = globalProfile != null && globalProfile.getConditionalProfiles() != null ? globalProfile.getConditionalProfiles():new ArrayList<>();
            // A LinkedHashMap keeps the global attributes first. The folder order is not defined,
            // because parentPaths is a HashSet.
            Map<String,Attribute> map = new LinkedHashMap<>();
            for(Attribute attr: global_attrs) {
                map.put(attr.getName(), mergeWithMap(attr,map));
            }
            for(String path: parentPaths) {
                // Each call to getProfileByPath reloads every profile node through
                // getFolderProfiles.
                FolderProfile localProfile = getProfileByPath(path, session);
                List<Attribute> local_attrs = localProfile!=null && localProfile.getConditionalProfiles() != null ? localProfile.getConditionalProfiles():new ArrayList<>();
                for(Attribute attr: local_attrs) {
                    map.put(attr.getName(), mergeWithMap(attr, map));
                }
            }
            for (String name: map.keySet()){
                res.add(map.get(name));
            }
        } catch (Exception e) {
            // Results are copied into res only at the end, so a failure usually returns an empty
            // list.
            LOG.warn("Error: Failed while fetching profiles for ditamap. ",e);
        }
        return res;
    }


    /*
     * This function returns merged conditional profile given a file path.
     * Here we receive profiles of Global Profile and the profile generated with the path as input.
     * We return merged profile of these two, with global values first followed by local ones.
     */
    public static List<Attribute> getMergedProfileFromPath(String path, Session session) {
        // Example: global platform=[win] and local platform=[mac] give platform=[win, mac].
        // Duplicates are dropped only as far as ValueLabel equality allows.
        FolderProfile localProfile = getProfileByPath(path, session);
        FolderProfile globalProfile = FolderProfile.fromId(session, "global-profile");
        List<Attribute> res = new ArrayList<>();
        List<Attribute> global_attrs = globalProfile != null && globalProfile.getConditionalProfiles() != null ? globalProfile.getConditionalProfiles() : new ArrayList<>();
        List<Attribute> local_attrs = localProfile!=null && localProfile.getConditionalProfiles() != null ? localProfile.getConditionalProfiles():new ArrayList<>();
        Map<String,Attribute> map = new LinkedHashMap<>();
        for(Attribute attr: global_attrs) {
            map.put(attr.getName(), mergeWithMap(attr,map));
        }
        for(Attribute attr: local_attrs) {
            map.put(attr.getName(), mergeWithMap(attr, map));
        }
        for (String name: map.keySet()){
            res.add(map.get(name));
        }
        return res;
    }

    /*
     * This function will return the FolderProfile of the given path
     */

    public static FolderProfile getProfileByPath(String path, Session session){
        // Returns the profile whose folder is the deepest ancestor of the path. Example: with
        // folders /content/dam and /content/dam/docs, the path /content/dam/docs/a.xml picks the
        // second one.
        if(path == null || session == null){
            return null;
        }
        FolderProfile requiredProfile = null;
        String curPath = null;

        // With a null resolver, getFolderProfiles neither migrates nor creates a global profile.
        // The global profile has no paths, so it never matches here.
        for(FolderProfile folderProfile:getFolderProfiles(session, null)){
            if(folderProfile.getPaths() != null) {
                List<String> folderPaths = folderProfile.getPaths();
                for(String folderPath:folderPaths) {
                    // Trailing slashes are stripped from both sides first, so "/content/dam/" and
                    // "/content/dam" compare the same.
                    if(folderPath != null && PathUtils.isDescendant(formatPath(path), formatPath(folderPath))){
                        // curPath is null only while requiredProfile is null, and the
                        // short-circuit skips formatPath(null) in that case. For folders of equal
                        // length, the first one found is kept.
                        if(requiredProfile == null || formatPath(curPath).length() < formatPath(folderPath).length()){
                            requiredProfile = folderProfile;
                            curPath = folderPath;
                        }
                    }
                }
            }
        }
        return requiredProfile;
    }

    /*
     * Function to format the path
     */
    private static String formatPath(String path){
        // Trims whitespace and removes one trailing slash: " /content/dam/ " becomes
        // "/content/dam". A null path stays null.
        if(path != null){
            path = path.trim();
            if(path.endsWith("/"))
                path = path.substring(0,path.length()-1);

        }
        return path;
    }

    /*
     * This function receives conditional profile from subject scheme document
     */
    public static List<Attribute> getProfilesFromSubjectSchemeDoc(String docPath, Session session) throws Exception {
    
            // Each enumeration definition in the document becomes one Attribute. A missing node or
            // a parse failure is thrown to the caller.
            Node docNode = session.getNode(docPath);
            SubjectSchemeDocument document = new SubjectSchemeDocument(docNode);
            List<EnumerationDef> enumDefs = document.getEnumerationDefinitions();
            List<Attribute> docProfiles = new ArrayList<>();

            for(EnumerationDef enumDef: enumDefs) {
                docProfiles.add(convertEnumdefToAttribute(enumDef));
            }
            return docProfiles;

    }

    /*
     * This function converts an enumeration definition from Subject Scheme Document to Attribute Profile
     */
    public static Attribute convertEnumdefToAttribute(EnumerationDef enumDef) {
        // Each subject contributes one ValueLabel for each of its values, and all of them share
        // the subject's title as their label.
        List<SubjectDef> values = enumDef.getApplicableValues();
        List<ValueLabel> list = new ArrayList<>();
        for(SubjectDef value: values) {
            String label = value.getTitle();
            for(String key: value.getValues()) {
                list.add(new ValueLabel(key, label));
            }
        }
        ValueLabel[] valueLabels = new ValueLabel[list.size()];
        valueLabels = list.toArray(valueLabels);
        return new Attribute(enumDef.getAttributeName(), valueLabels);
    }


    /*
     * This function merges attr with the map, and returns the updated value for the given attr.
     * Here map stores the attr as its key, and values plus labels to its value.
     */
    public static Attribute mergeWithMap(Attribute attr, Map<String, Attribute> map) {

        // Does not change the map; the caller puts the result back. The first time a name is seen,
        // a copy is returned. Otherwise the old values come first, then the new ones. Example:
        // [a,b] merged with [b,c] gives [a,b,c] when the two b entries are equal.
        Attribute frommap = map.get(attr.getName());
        if(frommap == null) return new Attribute(attr.getName(), attr.getValues());
        Set<ValueLabel> vals = new LinkedHashSet<>();
        vals.addAll(Arrays.asList(frommap.getValues()));
        vals.addAll(Arrays.asList(attr.getValues()));
        return new Attribute(attr.getName(), vals.toArray(new ValueLabel[vals.size()]));
    }


    /*
     *
     * Fetches Root Map given a file path.
     */
    public static String getRootMapGivenPath(Session session,String filePath) {
        // Finds the profile for the path, reads its "profileConfigs" JSON array from
        // /var/dxml/folderprofiles/<id>, and returns the "rootMap" of an entry of type
        // XML_EDITOR_ROOT_MAP. It returns null when there is no profile, no configs, or no such
        // entry.
        String rootmap = null;
        try {
            if(session == null) return null;
            FolderProfile profile = getProfileByPath(filePath, session);
            if(profile == null) return null;
            String id = profile.getId();
            String profilePath = "/var/dxml/folderprofiles/" + id;
            // The node is addressed by the profile id as its name. A missing node throws, which is
            // logged, and null is returned.
            Node profileNode = session.getNode(profilePath);
            if(!profileNode.hasProperty("profileConfigs")) {
                return  rootmap;
            }
            List<Map<String,Object>> profileConfig = GSON.fromJson(profileNode.getProperty("profileConfigs").getString(), new TypeToken<List<Map<String, Object>>>() {}.getType());
            if(!Objects.isNull(profileConfig)) {
                for(Map<String,Object> listEntry: profileConfig){
                    // The loop does not stop at a match, so the last XML_EDITOR_ROOT_MAP entry
                    // wins.
                    if(listEntry.containsKey("type") && listEntry.get("type").equals("XML_EDITOR_ROOT_MAP")){
                        rootmap = (String) listEntry.get("rootMap");
                    }
                }
                return rootmap;
            }
            else return null;
        }
        catch(RepositoryException ex) {
            LOG.error(ex.toString());
        }
        return rootmap;
    }
}
