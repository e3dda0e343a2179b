/*
 * Turns a JSON spec into a VersionSelector by switching on its "operation" field, reading the
 * fields that operation needs and passing the session, the baseline's source path or shared
 * services to the selector it builds. COMBINED specs recurse into this same method and link the
 * resulting selectors into a chain. Two repository services are looked up lazily through OSGi on
 * first use and kept in static fields shared by every caller, and their setters replace the cached
 * instance. An unknown operation, a malformed field or a repository error yields null rather than
 * an exception.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.VersionAndLabelUtils;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version Selector Factory
 */
public class VersionSelectorFactory {

    private static final Logger log = LoggerFactory.getLogger(VersionSelectorFactory.class);

    /**
     * Static caches filled by the getters below on first use; a null value means the service is
     * looked up again on the next call.
     */
    private static ResourceResolverFactory resolverFactory;
    private static VersionAndLabelUtils versionAndLabelUtils;

    /**
     * Returns null for an operation name not in the switch, for JSON errors such as a missing key,
     * and for repository errors, which are logged; sourcePath is read only by BASELINE, whether
     * given directly or inside COMBINED.
     */
    public static VersionSelector getVersionSelector(String json, String sourcePath, Session session) {
        try {
            JSONObject obj = new JSONObject(json);
            String op = obj.getString("operation");
            switch(op) {
                case "DIRECT": {
                    return new DirectVersionSelector(obj.getString("version"));
                }
                case "LATESTORWORKING": {
                    return new LatestOrWorkingCopyVersionSelector(getResolverFactory(), getVersionAndLabelUtils());
                }
                case "LATEST": {
                    return new LatestVersionSelector(session);
                }
                case "LABEL": {
                    JSONObject data = obj.getJSONObject("data");
                    String label = data.getString("label");
                    boolean fail = data.getBoolean("fail");
                    return new LabelVersionSelector(label, fail, session);
                }
                case "LABELS":{
                    JSONObject data = obj.getJSONObject("data");
                    String labels=data.getString("labels");
                    return new LabelsVersionSelector(labels, getResolverFactory());
                }
                case "DATE": {
                    Date date;
                    // A present "epoch" field wins over "date" and is read as milliseconds;
                    // otherwise "date" must match yyyy-MM-dd HH:mm and is parsed in the JVM's
                    // default time zone, and a getLong failure on a non-numeric epoch ends in the
                    // outer catch.
                    boolean hasEpoch = obj.has("epoch");
                    String epochOrDate=hasEpoch?String.valueOf(obj.getLong("epoch")):obj.getString("date");
                    try {
                        if(hasEpoch) {// try calculating date from epoch
                            log.debug("epoch in miliseconds used to convert in date is {} ",epochOrDate);
                            Long epochTime = Long.parseLong(epochOrDate);
                            date = new Date(epochTime);
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            date = sdf.parse(epochOrDate);
                        }
                    } catch (ParseException e) {
                        // Fallback for a "date" that does not match the pattern but holds epoch
                        // milliseconds as text, such as "1614871800000". Text that is neither
                        // is logged and yields null.
                        try {
                            date = new Date(Long.parseLong(epochOrDate));
                        } catch (NumberFormatException nfe) {
                            log.error(nfe.getMessage());
                            return null;
                        }
                    }
                    return new DateVersionSelector(date, session);
                }
                case "PATHMAP": {
                    JSONObject res = obj.getJSONObject("pathmap");
                    Iterator<String> keys = res.keys();
                    HashMap<String, String> map = new HashMap<String, String> ();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String val = res.getString(key);
                        map.put(key, val);
                    }
                    return new BaselineVersionSelector(map, session);
                }
                case "BASELINE": {
                    String bName = obj.getString("name");
                    // The baseline is read from a child node under the source path's metadata; a
                    // missing name or node raises an exception that the outer catch turns into
                    // null.
                    Node baselineNode = session.getNode(sourcePath + "/jcr:content/metadata/baselines/" + bName);
                    Baseline baseline = Baseline.getFromNode(baselineNode, session);
                    return new BaselineVersionSelector(baseline, session);
                }
                case "COMBINED": {
                    JSONArray subops=obj.getJSONArray("subop");
                    VersionSelector root = null;
                    // Walks the subops from last to first so each selector's next is the chain
                    // built after it: for [A, B, C], C becomes root, then B.setNext(C), then
                    // A.setNext(B), and A is returned. Any subop that yields null voids the whole
                    // chain, and an empty array returns null.
                    for(int i=subops.length()-1; i >= 0; i--) {
                        JSONObject subop = subops.getJSONObject(i);
                        VersionSelector sel = getVersionSelector(subop.toString(), sourcePath, session);
                        if(sel == null) {
                            return null;
                        }
                        if(root == null) {
                            root = sel;
                        } else {
                            // An invalid subop makes the whole chain return null above, so
                            // sel is never null here.
                            sel.setNext(root);
                            root = sel;
                        }
                    }
                    return root;
                }
            }
        } catch (JSONException | RepositoryException e) {
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Resolver factory
     *
     * @return ResourceResolverFactory
     */
    public static ResourceResolverFactory getResolverFactory() {
        // Looked up through OSGIServiceUtil only while the cached field is null, then reused by
        // every later call.
        if (resolverFactory == null) {
            resolverFactory = OSGIServiceUtil.getService(VersionSelectorFactory.class, ResourceResolverFactory.class);
        }
        return resolverFactory;
    }

    public static void setResolverFactory(ResourceResolverFactory resolverFactory) {
        VersionSelectorFactory.resolverFactory = resolverFactory;
    }

    /**
     * Version and label utils
     *
     * @return VersionAndLabelUtils
     *
     */
    public static VersionAndLabelUtils getVersionAndLabelUtils() {
        // Same lazy, cached lookup as getResolverFactory, for the service that LATESTORWORKING
        // selectors receive.
        if (versionAndLabelUtils == null) {
            versionAndLabelUtils = OSGIServiceUtil.getService(VersionSelectorFactory.class, VersionAndLabelUtils.class);
        }
        return versionAndLabelUtils;
    }

    public static void setVersionAndLabelUtils(VersionAndLabelUtils versionAndLabelUtils) {
        VersionSelectorFactory.versionAndLabelUtils = versionAndLabelUtils;
    }
}
