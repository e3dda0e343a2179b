/*
 * Stores a baseline, a version choice for each referenced file, as Gson JSON in a node's binary
 * baselineObj property. getFromNode parses that JSON, and adjustReferences follows each ref's
 * stored identifier to its current path, drops refs whose node is gone and has modifyRefs rewrite
 * the refs and whereUsed lists. saveToNode writes the title and type properties, can refresh
 * identifiers, then writes the JSON. moveMapDependents puts a map first, pulls its dependents up
 * from indirectRefs and resolves automatic versions.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.baselines.enums.BaselineType;
import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.EncodeUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.version.VersionHistory;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gson reads and writes the public instance fields by name, so renaming one changes its JSON key,
 * and JSON stored under the old key no longer fills it. The static logger and Gson instance are
 * not serialized.
 */
public class Baseline {
    protected static final Logger log = LoggerFactory.getLogger(Baseline.class);
    private static final Gson gson = new Gson();

    public String schemaVersion = "";
    public String baselineName = "";
    public String baselineTitle;
    public List<BaselineRef> directRefs = new ArrayList<>();
    public List<BaselineRef> indirectRefs = new ArrayList<>();
    public boolean isModified;
    /**
     * An empty string stands for the static type, and getBaselineType and getBaselineTypeEnum map
     * it to DXML_BASELINE_STATIC.
     */
    public String baselineType = "";

    /**
     * Returns the baseline object of a baseline Node object passed to this function
     * @param baselineNode
     * @param session
     * @param adjustPaths
     * @return
     * @throws RepositoryException
     */
    public static Baseline getFromNode(Node baselineNode, Session session, boolean adjustPaths) throws RepositoryException {
        InputStream is = baselineNode.getProperty("baselineObj").getBinary().getStream();

        String baselineString = XUtils.convertStreamToString(is);
        Baseline bl = gson.fromJson(baselineString, Baseline.class);
        // When the JSON has no baselineType key, the field keeps its empty initializer and is
        // replaced here by the static value. Later saves therefore write a non-empty
        // dxml-baseline-type.
        bl.baselineType = bl.getBaselineType();
        // With adjustPaths false the baseline comes back exactly as stored, with no repository
        // lookups for moved or deleted files.
        if(adjustPaths == true){
        return adjustReferences(bl, session);
        }
   
        return bl;
    }
    public static Baseline getFromNode(Node baselineNode, Session session) throws RepositoryException {
        InputStream is = baselineNode.getProperty("baselineObj").getBinary().getStream();

        String baselineString = XUtils.convertStreamToString(is);
        Baseline bl = gson.fromJson(baselineString, Baseline.class);
        bl.baselineType = bl.getBaselineType();
        return adjustReferences(bl, session);
    }
    
     public void setBaselineName(String baselineName){
         this.baselineName = baselineName;
     }
     
     public void setBaselineTitle(String baselineTitle){
         this.baselineTitle = baselineTitle;
     }
    

    /**
     * Works in place on bl and returns the same object. Example: a ref stored at /x.dita whose
     * identifier now resolves to /y.dita gets coPath /y.dita and the entry /x.dita→/y.dita.
     * modifyRefs then swaps that path in every surviving ref's refs and whereUsed lists. Any
     * exception is logged, and bl is returned as far as it got.
     */
    public static Baseline adjustReferences(Baseline bl, Session session) {
        try {
            List<String> toRemove = new ArrayList<>();
            Map<String, String> modifiedPaths = new HashMap<>();

            for (BaselineRef blRef : bl.directRefs) {
                getFromUUID(session, blRef, modifiedPaths);
                // This test runs after getFromUUID so a moved file is checked at its new path.
                // Refs whose node is gone are queued for removal by coPath.
                if (!session.nodeExists(blRef.coPath)) {
                    toRemove.add(blRef.coPath);
                } else {
                    blRef.labels = NodeUtils.getVersionLabels(blRef.coPath, session, blRef.activeVersion, true);
                    blRef.versions = NodeUtils.getVersionHistory(blRef.coPath, session);
                }
            }

            for (BaselineRef blRef : bl.indirectRefs) {
                getFromUUID(session, blRef, modifiedPaths);
                if (!session.nodeExists(blRef.coPath)) {
                    toRemove.add(blRef.coPath);
                } else {
                    blRef.labels = NodeUtils.getVersionLabels(blRef.coPath, session, blRef.activeVersion, true);
                    blRef.versions = NodeUtils.getVersionHistory(blRef.coPath, session);
                }
            }
            if (!modifiedPaths.isEmpty() || !toRemove.isEmpty()) {
                modifyRefs(bl, modifiedPaths, toRemove);
            }

        } catch (Exception ex) {
            log.error("Failed in adjusting baseline references" + ex.getMessage());
        }
        return bl;
    }

    /**
     * Returns the named version's labels in sorted order. Any failure, such as an unknown version
     * name, is logged and yields an empty list. The Arrays.asList result has a fixed size.
     */
    private static List<String> getVersionLabels(VersionHistory vHistory, String versionName) {
        List<String> labels = new ArrayList<>();
        try {
            String[] vLabels = vHistory.getVersionLabels(vHistory.getVersion(versionName));
            java.util.Arrays.sort(vLabels);
            labels = Arrays.asList(vLabels);
        } catch (Exception e) {
            log.error("Failed in fetching labels");
        }
        return labels;
    }

    /**
     * Saves the baseline object into a baseline Node object passed to this function
     *
     * @param baselineNode
     * @param session
     * @param setUUID
     * @return
     * @throws RepositoryException
     */
    public boolean saveToNode(Node baselineNode, Session session, boolean setUUID) throws RepositoryException {
        // A node whose name differs from baselineName is left untouched, and false is returned.
        if (!baselineNode.getName().equals(baselineName)) {
            return false;
        }
        if (StringUtils.isBlank(schemaVersion)) {
            // String.valueOf(4.1) gives "4.1", so a baseline saved without a schema version is
            // stamped 4.1.
            schemaVersion = String.valueOf(4.1);
        }
        baselineNode.setProperty("fmdita-baselineTitle", baselineTitle);
        baselineNode.setProperty("dxml-baseline-type", baselineType);

        // Identifiers are set before toJson so they land in the saved JSON. session.getNode runs
        // outside setUUID's catch, so a coPath with no node throws out of saveToNode. That happens
        // after the title and type are set but before baselineObj is written.
        if (setUUID) {
            for (int i = 0; i < directRefs.size(); i++) {
                BaselineRef curr_Ref = directRefs.get(i);
                setUUID(curr_Ref, session.getNode(curr_Ref.coPath));
            }
            for (int i = 0; i < indirectRefs.size(); i++) {
                BaselineRef curr_Ref = indirectRefs.get(i);
                setUUID(curr_Ref, session.getNode(curr_Ref.coPath));
            }
        }
        String baselineString = gson.toJson(this);

        ValueFactory factory = session.getValueFactory();

        InputStream is = new ByteArrayInputStream(baselineString.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);

        baselineNode.setProperty("baselineObj", binary);
        // When baselineType equals the dynamic constant's toString(), the same binary is also
        // written to baselineObjTemp.
        if (baselineType.equals(BaselineType.DXML_BASELINE_DYNAMIC.toString())) {
            baselineNode.setProperty("baselineObjTemp", binary);
        }
        return true;
    }

    public boolean saveToNode(Node baselineNode, Session session) throws RepositoryException {
        return saveToNode(baselineNode, session, true);
    }

    /**
     * Reading adjusts references, so the keys are current paths. Direct refs come first, then
     * indirect ones. A coPath in both lists keeps its first position but takes the indirect
     * activeVersion: direct /a at 1.2 and indirect /a at 1.0 give {/a=1.0}.
     */
    public static Map<String, String> getVersionMap(Node baselineNode, Session session) throws RepositoryException, LoginException {
        Baseline bl = getFromNode(baselineNode, session);
        Map<String, String> versionMap = new LinkedHashMap<>();
        bl.directRefs.forEach(blRef -> versionMap.put(blRef.coPath, blRef.activeVersion));
        bl.indirectRefs.forEach(blRef -> versionMap.put(blRef.coPath, blRef.activeVersion));
        return versionMap;
    }

    /**
     * Meant for multi-valued properties, since JCR's getValues throws ValueFormatException on a
     * single-valued one.
     */
    public static List<String> getStringList(Property prop) throws RepositoryException {
        Value[] values = prop.getValues();
        List<String> stringList = new ArrayList<>();
        for (Value v : values) {
            stringList.add(v.getString());
        }
        return stringList;
    }

    private void setUUID(BaselineRef curr_Ref, Node coPathNode) {
        try {
            String GUID = PostProcessVersion.getGUIDFromNode(coPathNode);
            curr_Ref.coPathUUID = GUID;
        } catch (Exception e) {
            log.error("Could not set identifier for: " + curr_Ref.coPath, e);
        }
    }

    /**
     * Leaves blRef unchanged when its identifier resolves to no path or the lookup fails;
     * otherwise it records the rename in modifiedPaths.
     */
    private static void getFromUUID(Session session, BaselineRef blRef, Map<String, String> modifiedPaths) {
        try {
            String newPath = PostProcessVersion.getPathFromGUID(blRef.coPathUUID, session);
            if (newPath == null) {
                return;
            }

            String oldPath = blRef.coPath;
            // encode the old path
            if (StringUtils.containsAny(oldPath, " ")) {
                oldPath = EncodeUtil.escapePath(oldPath);
            }
            if (!newPath.equals(oldPath)) {
                blRef.coPath = newPath;
                // path follows the rename only when it equalled the possibly escaped old coPath; a
                // differing path is kept.
                if (blRef.path.equals(oldPath)) {
                    blRef.path = newPath;
                }
                modifiedPaths.put(oldPath, newPath);
            }
        } catch (Exception e) {
            log.warn("Could not get data from identifier for: " + blRef.coPathUUID, e);
        }
    }

    /**
     * Refs are dropped by coPath first. In each survivor, renamed entries in refs and whereUsed
     * are then replaced and removed paths deleted, so an entry renamed to a removed path is
     * deleted too.
     */
    private static void modifyRefs(Baseline bl, Map<String, String> modifiedPaths, List<String> toRemove) {
        bl.directRefs = bl.directRefs.stream().filter(
                blref -> !toRemove.contains(blref.coPath)).collect(Collectors.toList());
        bl.indirectRefs = bl.indirectRefs.stream().filter(
                blref -> !toRemove.contains(blref.coPath)).collect(Collectors.toList());

        bl.directRefs.forEach(blRef -> {
            for (String key : modifiedPaths.keySet()) {
                Collections.replaceAll(blRef.refs, key, modifiedPaths.get(key));
                Collections.replaceAll(blRef.whereUsed, key, modifiedPaths.get(key));
            }
            for (String key : toRemove) {
                // List.remove(Object) drops only the first match, so a path listed twice keeps one
                // copy.
                blRef.refs.remove(key);
                blRef.whereUsed.remove(key);
            }
        });

        bl.indirectRefs.forEach(blRef -> {
            for (String key : modifiedPaths.keySet()) {
                Collections.replaceAll(blRef.refs, key, modifiedPaths.get(key));
                Collections.replaceAll(blRef.whereUsed, key, modifiedPaths.get(key));
            }
            for (String key : toRemove) {
                blRef.refs.remove(key);
                blRef.whereUsed.remove(key);
            }
        });
    }

    /**
     * Orders paths by the case-insensitive title in their versionData entry. Every compared path
     * needs an entry with a title, or the lookup throws NullPointerException.
     */
    static class dependentComparator implements Comparator<String> {

        public Map<String, Object> versionData;

        dependentComparator(Map<String, Object> versionData) {
            this.versionData = versionData;
        }

        @Override
        public int compare(String d1, String d2) {
            Map<String, Object> mapVersionData1 = (Map<String, Object>) versionData.get(d1);
            Map<String, Object> mapVersionData2 = (Map<String, Object>) versionData.get(d2);

            String title1 = mapVersionData1.get("title").toString();
            String title2 = mapVersionData2.get("title").toString();
            log.error("title1 " + title1 + " title2 " + title2 + " compare" + title1.compareToIgnoreCase(title2));

            return title1.compareToIgnoreCase(title2);
        }
    }

    static class directRefComparator implements Comparator<BaselineRef> {
        @Override
        public int compare(BaselineRef r1, BaselineRef r2) {
            return r1.title.compareToIgnoreCase(r2.title);
        }
    }

    /**
     * The steps run in order: put sourcePath first, pull its dependents in after it, then resolve
     * automatic versions. An exception is logged, and the baseline comes back as far as it got
     * with isModified unchanged.
     */
    public static Baseline moveMapDependents(Baseline baseline, String sourcePath, ResourceResolver resolver) throws RepositoryException {
        try {
            Session session = resolver.adaptTo(Session.class);
            DependencyParser parser = new DependencyParser(session.getNode(sourcePath));

            // versionData maps each path to a map whose "title" drives sorting and whose
            // "versions" map holds per-version data with a "mapdependents" list.
            Map<String, Object> versionData = parser.bfsTraversalWithVersions(resolver, false);
           
            List<String> DMrefs = new ArrayList<String>();
            
            baseline = sortDirectrefs(baseline, sourcePath);
       
            addRefs(sourcePath, versionData, DMrefs, baseline);
            
            pickVersionsofMovedRefs(session, parser, baseline);

            baseline.isModified = true;
        } catch (Exception ex) {
            log.error("Failed to move dependent tree of map to direct refs" + ex.getMessage());
        }

        return baseline;
    }

    /**
     * setAutoVersion gets direct and indirect refs together, and indx records how many were direct
     * so that slice can be taken back.
     */
    private static void pickVersionsofMovedRefs(Session session, DependencyParser parser, Baseline baseline) {
        List<BaselineRef> allRefs = new ArrayList<>(baseline.directRefs);
        int indx = allRefs.size();
        allRefs.addAll(baseline.indirectRefs);
        
            baseline.directRefs.stream()
           .filter(ref->ref.selectedVersion.equals("Pick Automatically")).forEachOrdered(ref -> {
                int index = parser.getIndexOfRef(allRefs, ref.coPath);
                parser.setAutoVersion(session, allRefs, index);
                allRefs.get(index).selectedVersion = allRefs.get(index).activeVersion;
            });
        
        // directRefs becomes a subList view of allRefs, so it carries any element setAutoVersion
        // replaced. indirectRefs is not reassigned.
        baseline.directRefs = allRefs.subList(0, indx);
    }

    /**
     * Example: direct refs titled "B", "M" (the map at sourcePath) and "a" become M, a, B.
     * sourcePath must be among the direct refs, or null is inserted at the head.
     */
    private static Baseline sortDirectrefs(Baseline baseline, String sourcePath) {
     //sort direct refs putting master map on top
     BaselineRef directref = baseline.directRefs.stream()
                        .filter(ref -> ref.coPath.equals(sourcePath))
                        .findAny()
                        .orElse(null);
     baseline.directRefs.remove(directref);
     baseline.directRefs.sort(new directRefComparator());
     baseline.directRefs.add(0, directref);
     return baseline;
    }
    
    /**
     * Adds mapParent to the dependent's parentMap at most once, creating the list when it is null.
     * Nothing happens when the dependent is not a direct ref.
     */
    private static void updateParentMap(Baseline baseline, String mapDependent, String mapParent){
        BaselineRef directref = baseline.directRefs.stream()
                        .filter(ref -> ref.coPath.equals(mapDependent))
                        .findAny()
                        .orElse(null);
        if (directref != null) { //direct ref exists
            if(directref.parentMap==null){
                directref.parentMap = new ArrayList<>();
            }
            if(!directref.parentMap.contains(mapParent)){
                directref.parentMap.add(mapParent);
            }
            int indx = baseline.directRefs.indexOf(directref);
            baseline.directRefs.set(indx, directref);
        }  
    }
    
    /**
     * Walks recursively from reference down its dependency tree. DMrefs collects visited paths so
     * each one is expanded once, which also stops cycles. Only a reference already in directRefs
     * has its dependents handled.
     */
    private static Baseline addRefs(String reference, Map <String, Object> versionData, List<String> DMrefs, Baseline baseline){
        DMrefs.add(reference);
        Map<String,Object> mapVersionData = (Map<String, Object>) versionData.get(reference);
        Map<String,Object> mapVersions = (Map<String, Object>) mapVersionData.get("versions");
     
        int indx; 
        BaselineRef baselineref = baseline.directRefs.stream() // check if any of the mapdependent exists in direct refs
                .filter(ref -> ref.coPath.equals(reference))
                .findAny()
                .orElse(null);
        
        if (baselineref!=null){
            ArrayList<String> mapDependents;
            indx = baseline.directRefs.indexOf(baselineref);
            
           // A "Latest" ref takes its dependents from its own refs list when it is a ditamap and
           // is a leaf otherwise. Any other activeVersion must be a key in versionData's versions
           // map.
           if(baselineref.activeVersion.equals("Latest")){
              if (baselineref.coPath.endsWith("ditamap")){
                  mapDependents = (ArrayList<String>) baselineref.refs;
              } else {
                  return baseline;
              }
           } else {
           Map<String,Object> mapActiveVersionData = (Map<String, Object>) mapVersions.get(baselineref.activeVersion);
           mapDependents = (ArrayList<String>) mapActiveVersionData.get("mapdependents");
           } 
        // The sort reorders the list in place: the ref's own refs list in the Latest case, or the
        // list inside versionData.
        mapDependents.sort(new dependentComparator(versionData));
        
            for (String mapDependent : mapDependents) {
                if(DMrefs.indexOf(mapDependent) == -1){
                BaselineRef indirectref = baseline.indirectRefs.stream() 
                  .filter(ref -> ref.coPath.equals(mapDependent))
                  .findAny()
                  .orElse(null);
                // A dependent found in indirectRefs moves to just after the previous one placed at
                // this level, and deeper levels are not counted. If A, B and C are all indirect,
                // [M] with M→[A,B] and A→[C] becomes [M, A, B, C].
                if (indirectref!=null) { 
                    baseline.indirectRefs.remove(indirectref);
                    indx++;
                    baseline.directRefs.add(indx, indirectref);
                    
                }
                baseline = addRefs(mapDependent, versionData, DMrefs, baseline);
                }
                // This also runs for dependents already visited, so a file shared by two maps
                // lists both in parentMap.
                updateParentMap(baseline, mapDependent, reference);
                } 
        }
       
       return baseline;
    }  
    
    /**
     * A null list gives a fresh empty list that is never stored, so adding to it leaves the
     * baseline unchanged.
     */
    public List<BaselineRef> getDirectRefs() {
        return (directRefs != null) ? directRefs : new ArrayList<>();
    }

    public List<BaselineRef> getIndirectRefs() {
        return (indirectRefs != null) ? indirectRefs : new ArrayList<>();
    }
    /**
     * The trimmed text is parsed, and blank text gives 0. "4.1" gives 4.1, and non-numeric text
     * throws NumberFormatException.
     */
    public Double getSchemaVersion() {
        return (StringUtils.isBlank(schemaVersion.trim()) ? 0 : Double.parseDouble(schemaVersion.trim()));
    }

    /**
     * @return DXML_BASELINE_STATIC if baseline type is not defined
     */
    public String getBaselineType() {
        if (baselineType.isEmpty()) {
            return BaselineType.DXML_BASELINE_STATIC.getValue();
        } else {
            return baselineType;
        }
    }

    /**
     * @param baselineType DXML_BASELINE_STATIC/DXML_BASELINE_DYNAMIC
     */
    public void setBaselineType(String baselineType) {
        if (baselineType.isEmpty()) {
            this.baselineType = BaselineType.DXML_BASELINE_STATIC.getValue();
        } else {
            this.baselineType = baselineType;
        }
    }

    public BaselineType getBaselineTypeEnum() {
        if (baselineType.isEmpty()) {
            return BaselineType.DXML_BASELINE_STATIC;
        } else {
            return BaselineType.getEnum(baselineType);
        }
    }

    /**
     * A null enum stores the static value, matching the empty-string rule of the String overload.
     */
    public void setBaselineType(BaselineType baselineType) {
        if (baselineType == null) {
            this.baselineType = BaselineType.DXML_BASELINE_STATIC.getValue();
        } else {
            this.baselineType = baselineType.getValue();
        }
    }
}
