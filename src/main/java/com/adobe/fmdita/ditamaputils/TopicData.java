/*
 * Reports a repository topic's DITA type and uuid as JSON for a Sling request. GetTopicData
 * resolves the path through the request's session. Only for nodes whose jcr:primaryType is
 * dam:Asset does it add ditaType from getDitaType and fmuuid from UuidUtils. getDitaType reads the
 * dita_class value from the asset's metadata node, or failing that from the first child of its
 * elements node, and reduces it to the final class name.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicData {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    
    static final String DITA_CLASS = "dita_class";
    
    /**
     * Returns an empty JSON object for non-asset nodes, or when the path lookup throws, because
     * the warning is logged and the object built so far is returned.
     */
    public JSONObject GetTopicData(SlingHttpServletRequest request, String topicPath) {
        Session session = request.getResourceResolver().adaptTo(Session.class);
        JSONObject jsonObj = null;
        try
        {
            // Check type and UUID.
            jsonObj = new JSONObject("{}");
            Node node = session.getNode(topicPath);
            String primaryType = JcrUtils.getStringProperty(node, "jcr:primaryType", "");
            if (!primaryType.equals("dam:Asset")) {
                return jsonObj;
            }
            String type = getDitaType(topicPath, session);
            String uuid = UuidUtils.getUUIDFromNode(node);
            
            jsonObj.put("ditaType", type);
            // A null uuid is stored as an empty string, so the key is present whenever the asset
            // check passes.
            jsonObj.put("fmuuid", uuid == null ? "" : uuid);
        }
        catch (JSONException | RepositoryException ex) {
                log.warn("Failed to get topic data for {}", topicPath, ex);
        }
        return jsonObj;
    }
    
    /**
     * Any failure, such as a missing metadata or elements node, or no child under elements so that
     * nextNode throws, yields "not_found".
     */
    public static String getDitaType(String topicPath, Session session) {
        String type = ""; 
        try{
            String metadataNodePath = topicPath + "/" + "jcr:content" + "/metadata";
            Node metadataNode = session.getNode(metadataNodePath);
            if (metadataNode.hasProperty(DITA_CLASS)) {
                type = metadataNode.getProperty(DITA_CLASS).getString();
            } else {
                String elementsPath =  topicPath + "/jcr:content/elements";
                Node elements = session.getNode(elementsPath);

                NodeIterator elementIterator = elements.getNodes();
                Node firstElement = elementIterator.nextNode();
                type = NodeUtils.getStringProperty( firstElement, DITA_CLASS, "/not_found");
            }
            // Example: " - topic/topic concept/concept " loses every hyphen, is trimmed and split
            // on whitespace, and its last token "concept/concept" gives "concept"; the
            // "/not_found" default reduces to "not_found".
            type = type.replace("-", "");
            type = type.trim();
            String types[] = MiscUtils.split(type, "\\s+");
            int len = types.length - 1;
            type = types[len].substring(types[len].lastIndexOf("/") + 1);  
        } catch(Exception ex) {
            type = "not_found";
        }
        return type;
    }
}
