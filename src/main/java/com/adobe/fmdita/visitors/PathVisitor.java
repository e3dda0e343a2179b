/*
 * Sorts each visited path into an existing or a missing list by whether the session sees a node
 * there. Both lists are exposed under the keys paths and missing, as a map or as JSON through the
 * shared Gson.
 */
package com.adobe.fmdita.visitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathVisitor implements Visitor {

    List<String> paths = new ArrayList<String>();
    List<String> missing = new ArrayList<String>();

    Map<String, List<String>> res = new HashMap<>() ;
    private static final Logger logger = LoggerFactory.getLogger(PathVisitor.class);

    public PathVisitor() {
        // The map holds these same list objects, so later visits show up in getObj and getJSON
        // without rebuilding.
        res.put("paths", paths);
        res.put("missing", missing);
    };

    @Override
    public void visit(String path, Session session) {
        try{
            if (session.nodeExists(path)) {
                paths.add(path);
            } else {
                missing.add(path);
            }
        } catch (RepositoryException ex) {
            logger.debug("Failed in path visitor", ex);
        }
    }

    public String getJSON() {
        return gson.toJson(res);
    }

    @Override
    public String getName() {
        return "topics";
    }

    public Map<String, List<String>> getObj() {return res;};
}
