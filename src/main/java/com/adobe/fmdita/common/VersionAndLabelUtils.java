package com.adobe.fmdita.common;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.exception.DitaException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.LabelExistsVersionException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class VersionAndLabelUtils.
 */
@Component(service = VersionAndLabelUtils.class, property = {"service.description=DXML Manage Label Utilities",
"service.vendor=Adobe"})
public class VersionAndLabelUtils {

    /** The Constant ORIGINAL. */
    private static final String ORIGINAL = "original";

    /** The Constant LOCK_PROPERTY. */
    private static final String LOCK_PROPERTY = "cq:drivelock";
    
    private final String LAST_MODIFIED_BY="jcr:lastModifiedBy";
    
    private static final String JCR_CONTENT_RENDITIONS = "/jcr:content/renditions/";

    private static final String AEMSITE = "AEMSITE";
    private static final String FORWARD_BRACKETS = "(";
    private static final String REVERSE_BRACKETS = ")";

    /** The logger. */
    private final Logger logger = LoggerFactory.getLogger(VersionAndLabelUtils.class);
    
    private final String VERSION_COMMENT="cq:versionComment";
    
    private final String VERSION_CREATOR="cq:versionCreator";
    

    /**
     * 
     * Sets the label for a version in AEM versions.
     *
     * @param versionlist
     *            JSON array of entries with path, version, label and optional moveLabel.
     * @param versionData
     *            set the version history details for all the versions.
     * @param session
     *            the JCR session.
     * @return a result Map with below key values:
     *         <ul>
     *         "labelExistList" - The paths where the label already exists.
     *         "versionNotExist" - The paths where the specified version does not exist
     *         "labelExistInAll" - false if a label had to be newly created on any path
     *         "allVersionHistoryData" - The history details of the record which is updated
     *         </ul>
     * @throws JSONException
     *             If json is invalid
     * @throws RepositoryException
     *             In case of errors reading the content.
     */
    public Map<String, Object> setLabelForABaseline(String versionlist, Boolean versionData, Session session)
            throws JSONException, RepositoryException{

        // Failure lists are "|"-joined path strings that start empty; a path is appended only when
        // adding a label on it throws.
        String versionNotExist = "";
        String labelExistList = "";
        String path = "";
        // This turns false as soon as any label has to be newly created; it is never reset to
        // true.
        Boolean labelExistInAll = true;
        // This flag is set again for each entry from that entry's own moveLabel value.
        Boolean moveLabel = false;
        Map<String, Object> allVersionHistoryData = new HashMap<String, Object>();
        JSONArray jsonArr = new JSONArray(versionlist);
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);

            path = jsonObj.getString("path");
            String versionName = jsonObj.getString("version");
            String label = jsonObj.getString("label");

            // A missing moveLabel counts as false; an earlier entry's value does not carry over.
            moveLabel = jsonObj.has("moveLabel") && jsonObj.getBoolean("moveLabel");

            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
            try {
                // A comma-separated label string is applied one label at a time. For example,
                // "a,b" adds "a" and then "b". Labels are not trimmed, so "a, b" yields " b".
                String[] labels = label.split(",");
                for (int j = 0; j < labels.length; j++) {
                    if (!moveLabel) {
                        // Without move, a label that already sits on any version in the history is
                        // left where it is. That path is not reported in labelExistList.
                        Version ver = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(versionHistory, labels[j]);
                        if (ver == null) {
                            logger.debug("label does not exist in the version history {} ", labels[j]);
                            labelExistInAll = false;
                            // create label for the target version
                            versionHistory.addVersionLabel(versionName, labels[j], false);
                        }
                    } else {
                        // Passing true as the move flag reassigns the label even if another
                        // version already carries it.
                        versionHistory.addVersionLabel(versionName, labels[j], true);
                    }
                }

                // History is collected only when every label on this path was applied without
                // throwing. If a label fails, the path is skipped here.
                if (versionData) {
                    List<Map<String, Object>> versionHistoryData = getVersionHistory(session, path, true);
                    allVersionHistoryData.put(path, versionHistoryData);
                }

            } catch (LabelExistsVersionException ex) {
                logger.debug("unable to add label", ex);
                logger.error(ex.getMessage());
                // A label clash stops the remaining labels for this path, but the loop continues
                // with the next entry.
                labelExistList = labelExistList.length() == 0 ? labelExistList + path : labelExistList + "|" + path;
            } catch (VersionException ex) {
                logger.debug("unable to add label", ex);
                logger.error(ex.getMessage());
                // A VersionException, such as an unknown version name, is recorded per path. Any
                // RepositoryException not caught here aborts the whole call.
                versionNotExist = versionNotExist.length() == 0 ? versionNotExist + path : versionNotExist + "|" + path;
            }
        }
        Map<String, Object> metadata = new HashMap<String, Object>();

        if (versionData) {
            metadata.put("allVersionHistoryData", allVersionHistoryData);
        }

        metadata.put("labelExistList", labelExistList);
        metadata.put("versionNotExist", versionNotExist);
        metadata.put("labelExistInAll", labelExistInAll);

        return metadata;
    }

    /**
     * 
     * Gets the version details of a given path.
     *
     * @param session
     *            the JCR session.
     * @param path
     *            the path to list  version details.
     * @param includeCurrent
     *            set true to include the current version details
     * @return the list of versions for path
     */
    public List<Map<String, Object>> getVersionHistory(Session session, String path, Boolean includeCurrent) {
        return getVersionHistoryForAPath(session, path, includeCurrent);
    }

    /**
     * 
     * Gets the version history details for all the versions of the given file, excluding current
     * version
     *
     * @param session
     *            the JCR session.
     * @param path
     *            the path to get version history.
     * @return the list of versions of the file
     */
    public List<Map<String, Object>> getVersionHistory(Session session, String path) {
        return getVersionHistoryForAPath(session, path, false);
    }
    
    public Version getBaseVersion(Session session,String path){
        return NodeUtils.getBaseVersion(session, path);
    }

    /**
     * Gets the version history of a specified path
     *
     * @param session
     *            the JCR session
     * @param path
     *            the path to get version history
     * @param includeCurrent
     *            set true to include current version
     * @return the list of versions of the file
     */
    public List<Map<String, Object>> getVersionHistoryForAPath(Session session, String path, Boolean includeCurrent) {
        List<Map<String, Object>> versionHistoryData = new ArrayList<>();
        try {
            // The rendition maps are loaded before reading versions because getRenditionPath looks
            // up mime types in them.
            RenditionMapping.initializeMap(session);
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
            Version baseVersion = getBaseVersion(session, path);

            String versionHistoryPath = versionHistory.getPath();
            Node versionHistoryNode = session.getNode(versionHistoryPath);
            NodeIterator nodeIter = versionHistoryNode.getNodes();
            ArrayList<String> versionsList = new ArrayList<String>();
            String currentVersion = "Current";
            while (nodeIter.hasNext()) {
                Node nextNode = nodeIter.nextNode();
                // Only real version nodes are listed. The label container is skipped, and the root
                // version becomes the "Current" placeholder only when includeCurrent is set.
                if (!nextNode.getName().equals("jcr:versionLabels") && !nextNode.getName().equals("jcr:rootVersion")) {
                    versionsList.add(nextNode.getName());
                    // currentVersion remains "Current" if no listed version matches the base
                    // version name.
                    if (nextNode.getName().equals(baseVersion.getName())) {
                        currentVersion = nextNode.getName();
                    }

                } else if (nextNode.getName().equals("jcr:rootVersion") && includeCurrent) {
                    versionsList.add("Current");
                }
            }
            String[] versions = versionsList.toArray(new String[0]);
            NodeUtils.sortVersions(versions);
            for (int i = 0; i < versions.length; i++) {
                Version version = null;
                Boolean isCurrent = false;
                // The placeholder stands for the working copy, so its details are read from the
                // live node rather than from a frozen version.
                if (versions[i].equals("Current") && includeCurrent) {
                    version = baseVersion;
                    isCurrent = true;
                } else {
                    version = versionHistory.getVersion(versions[i]);
                    // When includeCurrent is true, real versions are never flagged current,
                    // because only the placeholder carries the flag.
                    if (!includeCurrent) {
                        isCurrent = version.getName().equals(baseVersion.getName());
                    }

                }
                getSuccessorHistory(version, versionHistoryData, versionHistory, isCurrent,
                        session.getNode(path), session, currentVersion, includeCurrent);
            }           
        } catch (Exception ex) {            
            logger.debug("Unable to get version details", ex);
            logger.warn(ex.getMessage());
        }
        return versionHistoryData;

    }



    /**
     * Checks if is file audio or video.
     *
     * @param path
     *            the path
     * @return true, if is file audio or video
     */
    public boolean isFileAudioOrVideo(String path) {
        return FileUtils.isAudioFileExtension(path) || FileUtils.isVideoFileExtension(path);
    }

    /**
     * 
     * Adds the details of a version to the version history data
     *
     * @param version
     *            the version
     * @param versionHistoryData
     *            the version history data
     * @param versionHistory
     *            the version history
     * @param isCurrent
     *            set true if it is current version
     * @param resourcePath
     *            the resource node
     * @param session
     *            the JCR session
     * @param currentVersion 
     *            the name of the base version
     * @param includeCurrent 
     *            set true if the working copy is listed as current version
     */
    public void getSuccessorHistory(Version version, List<Map<String, Object>> versionHistoryData,VersionHistory versionHistory, Boolean isCurrent, Node resourcePath, Session session, String currentVersion, boolean includeCurrent) {
        try{
            // The working copy has no frozen node or labels. Its creator and time come from
            // jcr:content's last-modified data.
            if (includeCurrent && isCurrent) {
                Map<String, Object> versionDetails = new HashMap<>();
                versionDetails.put("name", getCurrentVersionName(includeCurrent, version));
                versionDetails.put("labels", new ArrayList<String>());
                Node jcrFrozenNode = resourcePath;
                versionDetails.put("originalfile", resourcePath.getPath());
                versionDetails.put("isditaasset", FileUtils.isDitaAsset(resourcePath.getPath()));
                versionDetails.put("isaudioorvideo", isFileAudioOrVideo(resourcePath.getPath()));
                Node jcrContent = jcrFrozenNode.getNode("jcr:content");
                Node renditionsNode = getVersionRenditionPath(resourcePath, jcrContent, jcrFrozenNode, session);
                String comment = jcrContent.hasProperty(VERSION_COMMENT) ? jcrContent.getProperty(VERSION_COMMENT).getValue().toString() : "";



                //Creation details for current version composed of last modified time and version creator

                String createdBy = getVersionCreator(jcrContent, jcrFrozenNode);

                // This property must be in ISO form with milliseconds and offset, such as
                // 2020-01-02T03:04:05.000+01:00, or getDate throws and this entry is skipped.
                String created = jcrContent.getProperty("jcr:lastModified").getString();
                Date createdDate = getDate(created);
                String creationTime =  new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa").format(createdDate);
                String creationDetails = creationTime +" by "+ createdBy;


                versionDetails.put("creationTime", createdDate.getTime());
                versionDetails.put("createdBy", createdBy);
                versionDetails.put("versionCreator", createdBy);
                // The current entry shows the base version name in parentheses, for example
                // "(1.3)".
                versionDetails.put("currentVersion", isCurrent ? FORWARD_BRACKETS + currentVersion + REVERSE_BRACKETS : "");
                versionDetails.put("creationDetails", creationDetails);



                versionDetails.put("comment", comment);
                versionDetails.put("rendition", renditionsNode.getPath());
                versionDetails.put("isCurrent", isCurrent);

                versionHistoryData.add(versionDetails);
            } else {
                Map<String, Object> versionDetails = new HashMap<>();
                versionDetails.put("name", version.getName());
                String[] labels = versionHistory.getVersionLabels(version);
                Arrays.sort(labels);
                List<String> versionLabels = Arrays.asList(labels);
                versionDetails.put("labels", versionLabels);
                Calendar createdDate = version.getCreated(); 
                String creationTime =  new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa").format(createdDate.getTime());
                Node jcrFrozenNode = version.getFrozenNode();
                versionDetails.put("originalfile", resourcePath.getPath());
                versionDetails.put("isaudioorvideo", isFileAudioOrVideo(resourcePath.getPath()));
                versionDetails.put("isditaasset", FileUtils.isDitaAsset(resourcePath.getPath()));
                Node jcrContent = jcrFrozenNode.getNode("jcr:content");
                Node renditionsNode = getVersionRenditionPath(resourcePath, jcrContent, jcrFrozenNode, session);

                String comment = jcrContent.hasProperty(VERSION_COMMENT) ? jcrContent.getProperty(VERSION_COMMENT).getValue().toString() : "";


                //createdBy reads only cq:versionCreator, versionCreator falls back to jcr:lastModifiedBy.
                String createdBy = getVersionCreatedBy(jcrContent, jcrFrozenNode);
                String versionCreator = getVersionCreator(jcrContent, jcrFrozenNode);

                String creationDetails = creationTime +" by "+ versionCreator;

                versionDetails.put("creationTime", createdDate.getTimeInMillis());
                versionDetails.put("createdBy", versionCreator);
                versionDetails.put("versionCreator", createdBy);
                versionDetails.put("currentVersion", isCurrent ? FORWARD_BRACKETS + currentVersion + REVERSE_BRACKETS : "");
                versionDetails.put("creationDetails", creationDetails);


                versionDetails.put("comment", comment);
                versionDetails.put("rendition", renditionsNode.getPath());
                versionDetails.put("isCurrent", isCurrent);

                versionHistoryData.add(versionDetails);
            }
        }catch (Exception ex) {
            logger.debug("unable to get version history", ex);
            logger.error(ex.getMessage());
        }
    }

    /**
     * 
     * Gets the file version name for a dita asset.
     *
     * @param includeCurrent
     *            set true to show file version name for current node
     * @param version
     *            the version instance
     * @throws RepositoryException
     *             the repository exception
     */
    private String getCurrentVersionName(boolean includeCurrent, Version version) throws RepositoryException {
        String name;
        if (includeCurrent) {
            name = "Current";
        } else {
            name = version.getName();
        }
        return name;
    }
    
    /**
     * 
     *  Date string to Date object conversion
     *
    * @param datetime
    *            the datettime in string format
    * @throws Exception
    *             incase of date parse error
     * @return Date
     */    
    private Date getDate(String datetime) throws Exception{
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return sdf.parse(datetime);
    }

    /**
     * 
     * Gets the version rendition path.
     *
     * @param resourcePath
     *            the file path.
     * @param jcrContent
     *            the jcr:content of the frozen node
     * @param jcrFrozenNode
     *            the jcr frozen node
     * @param session
     *            the session
     * @throws RepositoryException
     *             the repository exception
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     */
    public Node getVersionRenditionPath(Node resourcePath, Node jcrContent, Node jcrFrozenNode, Session session)
            throws RepositoryException, UnsupportedEncodingException {
        Node renditionsNode = null;
        if (FileUtils.isDitaAsset(resourcePath.getPath())) {
            // DITA assets always use the "original" rendition under the given jcr:content, which
            // for a frozen version means the frozen copy.
            renditionsNode = jcrContent.getNode("renditions/" + ORIGINAL);
        } else {
            String renditionPath = getRenditionPath(jcrFrozenNode, jcrFrozenNode.getPath(), session);
            renditionsNode = session.getNode(renditionPath);
        }
        return renditionsNode;
    }

    /**
     * 
     * Gets the version created by.
     *
     * @param jcrContent
     *            the jcr content of the frozen node
     * @param jcrFrozenNode
     *            the frozen node
     * 
     *  @return - cq:versionCreator
     */
    private String getVersionCreatedBy(Node jcrContent, Node jcrFrozenNode) {
        try {
            // This returns an empty string, with no fallback, when cq:versionCreator is absent.
            if(!jcrContent.hasProperty(VERSION_CREATOR))
                return "";
            logger.debug("Fetching cq:versionCreator for {}", jcrFrozenNode.getName());
            
            return jcrContent.getProperty(VERSION_CREATOR).getValue().getString();
        } catch (RepositoryException e) {
            logger.warn("unable to fetch version creator");
            return "";           
        }
    }
    
    /**
     * 
     * Gets the version creator.
     *
     * @param jcrContent
     *            the jcr content of the frozen node
     * @param jcrFrozenNode
     *            the frozen node
     *  @return - cq:versionCreator, or jcr:lastModifiedBy if it is not set
     */
    private String getVersionCreator(Node jcrContent, Node jcrFrozenNode) {
        try {
            // cq:versionCreator is preferred; jcr:lastModifiedBy is used next, and an empty string
            // is returned when neither exists.
            if(jcrContent.hasProperty(VERSION_CREATOR)) {
                logger.debug("Fetching cq:versionCreator for {}", jcrFrozenNode.getName());
                return jcrContent.getProperty(VERSION_CREATOR).getValue().getString();
            }
            if(!jcrContent.hasProperty(LAST_MODIFIED_BY))
                return "";
            logger.debug("Fetching jcr:lastModifiedBy for {}", jcrFrozenNode.getName());

            return jcrContent.getProperty(LAST_MODIFIED_BY).getValue().getString();
        } catch (RepositoryException e) {
            logger.debug("unable to get version history", e);
            logger.warn("unable to fetch version creator");
            return "";            
        }
    }

    /**
     * 
     * Gets the rendition path.
     *
     * @param node
     *            the node.
     * @param versionPath
     *            the version path.
     * @param session
     *            the session.
     * @return the rendition path.
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception.
     * @throws RepositoryException
     */
    public String getRenditionPath(Node node, String versionPath, Session session) throws UnsupportedEncodingException, RepositoryException {
        // The order of preference is original, then the 1280 web rendition if it exists, then a
        // libs-mapped AEMSITE rendition, and finally an apps-mapped one. Each later match
        // overrides the earlier one.
        String webRendition = versionPath + "/jcr:content/renditions/cq5dam.web." + "1280.1280.jpeg";
        String docEncoding = "UTF-8";
        String renditionUsed = versionPath + JCR_CONTENT_RENDITIONS + ORIGINAL;

        // The path is URL-decoded only for the existence check; the undecoded form is what is
        // returned.
        if (session.nodeExists(URLDecoder.decode(webRendition, docEncoding))) {
            renditionUsed = webRendition;
        }
        // This throws if dc:format is missing, so callers see a RepositoryException.
        String mimetype = node.getProperty("jcr:content/metadata/dc:format").getString();

        if (RenditionMapping.remditionMapLibs.containsKey(mimetype)) {
            HashMap<String, String> outputMap = RenditionMapping.remditionMapLibs.get(mimetype);
            renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);

        }

        if (RenditionMapping.remditionMapApps.containsKey(mimetype)) {
            HashMap<String, String> outputMap = RenditionMapping.remditionMapApps.get(mimetype);
            renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);

        }
        return renditionUsed;
    }

    /**
     * 
     * Gets the rendition.
     *
     * @param session
     *            the JCR session.
     * @param docEncoding
     *            the doc encoding.
     * @param renditionUsed
     *            the rendition used.
     * @param versionPath
     *            the version path.
     * @param outputMap
     *            the output map.
     * @return the rendition.
     * @throws RepositoryException
     *             the repository exception.
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception.
     */
    public String getRendition(Session session, String docEncoding, String renditionUsed, String versionPath,
            HashMap<String, String> outputMap) throws RepositoryException, UnsupportedEncodingException {
        if (outputMap.containsKey(AEMSITE)) {
            String customRendition = outputMap.get(AEMSITE);
            // The custom rendition is used only when its node exists; otherwise the previous
            // choice is kept.
            String customRenditionPath = versionPath + JCR_CONTENT_RENDITIONS + customRendition;
            if (session.nodeExists(URLDecoder.decode(customRenditionPath, docEncoding))) {
                renditionUsed = customRenditionPath;
            }
        }
        return renditionUsed;
    }

    /**
     * 
     * Removes labels on a specified node.
     *
     * @param path
     *            the path on which label needs to be removed.
     * @param labels
     *            the lables which needs to be removed.
     * @param session
     *            the JCR session.
     * @param versionName
     *            the version.
     * @throws RepositoryException
     *             the repository exception.
     */
    public void removeLabels(String path, @Nonnull List<String> labels, Session session, String versionName) throws RepositoryException {

        VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);

        // for validating if versions exists
        Version version = null;
        try {
            // An unknown version name is logged, and no label is removed.
            version = versionHistory.getVersion(versionName);
        }catch(Exception e){
            logger.warn("invalid version name {}  or frozen node" , e);
        }

        if (version == null) {
            logger.warn("invalid version name {}  or frozen node", versionName);
        } else {
            for (String versionLabel : labels) {
                try {
                    Version targetVersion = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(versionHistory, versionLabel);
                    // A label is removed only when it currently points at the requested version.
                    // Labels on other versions are left alone.
                    if (targetVersion != null && targetVersion.getName().equals(version.getName())) {
                        logger.debug("removing label for {} ", versionName);
                        versionHistory.removeVersionLabel(versionLabel);
                    } else {
                        logger.info(" did not find label {} ", versionLabel);
                    }
                } catch (VersionException e) {
                    logger.warn("Label exception at removeLabels", e);
                }

            }
        }
    }
    
    /**
     * 
     * 
     * Checks if the selected version is the latest version for the baseline
     * 
     * @param path 
     *            the path whose version is to be evaluated
     *            
     * @param session
     *            the JCR session.
     * @param versionName 
     *            the version to be selected          
     *           
     */
    
    public boolean isVersionLabelLatest(String path, Session session, String versionName){
        try{
        boolean isLatest = true;
        List<String> sortedVersionHistory = new ArrayList<>();
        VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        String versionHistoryPath = versionHistory.getPath();
        Node versionHistoryNode = session.getNode(versionHistoryPath);
        NodeIterator nodeIter = versionHistoryNode.getNodes();
        while (nodeIter.hasNext()) {
            Node nextNode = nodeIter.nextNode();
            // The root version is excluded, so a history with only the root yields an empty array,
            // and the result is true.
            if (!nextNode.getName().equals("jcr:versionLabels") && !"jcr:rootVersion".equals(nextNode.getName())) {
                sortedVersionHistory.add(nextNode.getName());
            }                    
        }
        String[] versions = sortedVersionHistory.toArray(new String[0]);
        NodeUtils.sortVersions(versions);
        for(int i = 0; i<versions.length;i++) {
            // A version is not the latest if any version sorts after it. A name that is not found
            // in the history counts as latest.
            if(versionName.equals(versions[i]) && (i+1 < versions.length)) {
                logger.debug("Found asset version in version history, but its not the latest version");
                isLatest = false;
                break;
            }
        }
        return isLatest;
        }catch(RepositoryException e) {
            logger.warn("Error: in checking latest version (): ",e);
            // Repository errors are reported as not latest.
            return false;
        }
    }

    /**
     * 
     * 
     * Find the latest version for the baseline
     * 
     * @param path 
     *            the path whose version is to be evaluated
     *            
     * @param session
     *            the JCR session.
     * @param includeWorkingCopy 
     *            boolean value evaluates if working copy is to be   considered.
     * @throws RepositoryException
     *             the repository exception.
     * @throws DitaException
     *             the DITA exception.
     *             
     *            
     */
        public BaselineRef getLatestVersion(Session session, String path, boolean includeWorkingCopy) throws DitaException, RepositoryException {

            BaselineRef bref = new BaselineRef();
            Version latest = null;
            
            if (!session.nodeExists(path)) {
                logger.debug("Path does not exist {}" , path);
                throw new DitaException("Path does not exist  "+ path);
            }

            else if(!session.getNode(path).hasProperty("jcr:versionHistory") && includeWorkingCopy) {
                //no version history: use the working copy
                logger.debug("the path {} does not version history and we can include working copy",path);
                bref.path = path;
                bref.activeVersion = "jcr:rootVersion";
                bref.selectedVersion = bref.activeVersion;
                logger.debug("version selected for path {} is {} ",path , bref.activeVersion);
                return bref;
            }
            else if(!session.getNode(path).hasProperty("jcr:versionHistory") && !includeWorkingCopy) {
                //no version history and the working copy must not be used
                logger.debug("the path {} does not version history and we cannot include working copy",path);
                return null;
            }
            else {
                logger.debug("the path {} has version history",path);
            }           

            VersionHistory versionHistory = session.getWorkspace().getVersionManager()
                    .getVersionHistory(path);

            VersionIterator vItr = versionHistory.getAllVersions();


            // The latest version is chosen by creation time, not by name order. On equal times,
            // the earlier one in iteration order is kept.
            while (vItr.hasNext()) {
                Version version = vItr.nextVersion();
                if (version.getName().equals("jcr:rootVersion")) {
                    continue;
                }
                if (latest == null) {
                    latest = version;
                }
                Date date_latest = latest.getCreated().getTime();
                Date date_current = version.getCreated().getTime();
                if (date_latest.compareTo(date_current) < 0) {
                    latest = version;
                }
            }
            // This happens when only the root version exists, so the working copy is used even if
            // includeWorkingCopy is false.
            if (latest == null) {
                logger.debug("latest is null fallback to latest working copy for path {}", path);
                bref.path = path;
                bref.activeVersion = "jcr:rootVersion";
                bref.selectedVersion = bref.activeVersion;
                logger.debug("version selected for path {} is {} ",path , bref.activeVersion);
                return bref;
            }

            bref.activeVersion = latest.getName();
            bref.selectedVersion = latest.getName();
            // The path points at the frozen node of the latest version, not at the original path.
            bref.path = latest.getFrozenNode().getPath();
            logger.debug("version selected for path {} is {} ",path , bref.activeVersion);
            return bref;
        }

}
