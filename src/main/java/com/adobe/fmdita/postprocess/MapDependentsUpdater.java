package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;

import java.util.ArrayList;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
* This callback is used to update the dependencies of the map when the map is modified
*
*/
public class MapDependentsUpdater {

    protected static final Logger LOG = LoggerFactory.getLogger(MapDependentsUpdater.class);


    /*
     * Updates only topicref href and keyref attributes
     * Puts keyref, href in fmditaTopicrefs(without modifying it) and absolute path(if href is present in valid AEM URI)
     * in fmDependents(after modifying it to relative path)
     */
    public static void updateDependents(PostProcessPOJO ditaDocument, Session session) throws Exception {
        String filePath = ditaDocument.docPath;
        ArrayList<String> topicrefsMap = new ArrayList<String> ();
        ArrayList<String> topicrefs = new ArrayList<String> ();

        // Each outref contributes at most one entry to each list. An outref with neither href nor
        // keyref is skipped.
        for(int i = 0; i < ditaDocument.outrefs.length(); i++) {
            JSONObject element = ditaDocument.outrefs.getJSONObject(i);
            String href = element.optString("href");
            String keyref = element.optString("keyref");

            if (!keyref.isEmpty() || !href.isEmpty()) {
                String filepath = "";
                String relPath = "";
                // An empty href, or an href containing '#', keeps filepath empty and relPath ""
                // rather than null, so "" is added to fmDependents.
                if (! (href.length() == 0 || href.indexOf("#") != -1)) {
                    // When the href is not a valid AEM URI, filepath stays as the raw href and no
                    // dependent entry is recorded.
                    filepath = href;

                    //check for whether href is valid AEM URI
                    if (PathUtils.checkIfValidAEMURI(href, filePath)) {
                        //check for absolute path
                        if (!(PathUtils.isAbsolutePath(href) || PathUtils.isAbsoluteURL(href)))
                            filepath = PathUtils.getAbsolutePath(filePath, href);

                        // Relative paths are computed from the map's parent folder, so they
                        // resolve the same way the map's own hrefs do.
                        String basePath = PathUtils.getNodeParentPath(filePath);

                        //get the relevant path
                        relPath = PathUtils.getRelativePath(basePath, filepath);

                        //replaces \ with / in the path
                        relPath = FilenameUtils.separatorsToUnix(relPath);
                    } else
                        relPath = null;
                }
                // Entries are "keyref,filepath", and either part may be empty. Duplicate entries
                // are kept.
                topicrefsMap.add(keyref + "," + filepath);

                //to maintain uniqueness
                if (relPath != null && !topicrefs.contains(relPath))
                    topicrefs.add(relPath);
            }
        }

        // Throws if the map node or its jcr:content node is missing. Changes are not saved here;
        // the caller must save the session.
        Node node = session.getNode(filePath).getNode("jcr:content");
        //updating fmDitaTopicrefs
        node.setProperty("fmditaTopicrefs", (Value) null);      //old values are removed
        node.setProperty("fmditaTopicrefs", topicrefsMap.toArray(new String[0]));
        //updating fmDependents
        node.setProperty("fmDependents", (Value)null);
        node.setProperty("fmDependents", topicrefs.toArray(new String[0]));
    }
}
