/*
 * Stores and reads review records as nodes under /var/dxml/reviews/data, placed by MultiLevelTree
 * with the arguments 3 and 20. createReview makes a random UUID and inserts it under the rId key.
 * getReviewNode and getMetadata locate a review by id through the same tree setup. Metadata moves
 * between a JSONObject and node properties by name: names in longProperties are handled as longs,
 * names in boolProperties as booleans, and every other name as a string. A JCR Value found in the
 * JSON is written as it is. The events and users child nodes are reached through getOrAddNode on
 * the review node.
 */
package com.adobe.fmdita.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.jcr.Value;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewDataManager {
    /**
     * Names handled as long values; any name not listed here or in boolProperties is handled as a
     * string.
     */
    String [] longProperties = {"status"};
    String [] boolProperties = {"allowAllReviewers","isDitamap"};

    protected final Logger log =  LoggerFactory.getLogger(getClass());

    public NodeHolder createReview(State state)
    {
        String newReviewId =  getNewReviewId();
        NodeHolder fmditaNode = new NodeHolder("/var/dxml",state);
        NodeHolder reviewPathNode =  fmditaNode.getOrAddNode("reviews","nt:unstructured" );
        NodeHolder dataNode = reviewPathNode.getOrAddNode("data","nt:unstructured");
        // The same arguments, 3 and 20, are used in getMetadata and getReviewNode; keep them in
        // step so that lookups use the same tree layout as inserts.
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3, 20);
        // rId is also the property name that getReviewId reads back.
        return bReviewTree.insert("rId", newReviewId);
    }

    public String getNewReviewId() {
        // A random UUID in the 36-character 8-4-4-4-12 hex form.
        return UUID.randomUUID().toString();
    }

    public boolean setMetadata(String reviewId, JSONObject metadata, State state)
    {
        NodeHolder reviewNode = getReviewNode(reviewId,state);
        setReviewNodeProperties(reviewNode, metadata);
        // Returns true in every case; a failure on a single property is only logged, in
        // setPropProperty.
        return true;
    }

    public void setReviewNodeProperties(NodeHolder reviewNode, JSONObject metadata) {

        // Each key is written on its own, so a bad value for one key does not stop the others.
        Iterator<String> keys = metadata.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            setPropProperty(key, metadata, reviewNode);
        }

    }

    public JSONObject  getMetadata(String reviewId,State state){
        NodeHolder dataNode = new NodeHolder("/var/dxml/reviews/data",state);
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3, 20);
        NodeHolder reviewNode = bReviewTree.find(reviewId);
        return getMetadata(reviewNode);

    }
    public JSONObject  getMetadata(NodeHolder reviewNode){
        JSONObject metadata = new JSONObject();
        // Properties are taken from the front of the deque, giving one JSON entry each, typed by
        // name in getPropProperty.
        ArrayDeque<PropertyHolder> properties = MultiLevelTree.getProperties(reviewNode);
        while(properties.size()>0){
            PropertyHolder prop = properties.removeFirst();
            getPropProperty(metadata, prop);
        }
        return metadata;
    }


    public Long getStatus(String reviewId, State state)
    {
        JSONObject metadata = getMetadata(reviewId,state);
        try {
            if (metadata != null) {
                // A missing or non-numeric status makes getLong throw, and -1 is returned below.
                return metadata.getLong("status");
            }
        } catch (JSONException e) {
        }
        return -1L;
    }

    public String getStringProperty(String reviewId,State state, String prop)
    {
        JSONObject metadata = getMetadata(reviewId,state);
        try {
            if (metadata == null) {
                return null;
            }
            // getString throws when prop is absent, so a missing property gives null.
            return metadata.getString(prop);
        } catch (JSONException e) {
        }
        return null;
    }

    private void getPropProperty(JSONObject metadata, PropertyHolder prop)
    {
        String propName =  prop.getName();
        try {
            // Long properties are always put, while boolean and string ones are skipped when the
            // holder returns null.
            if(Arrays.asList(longProperties).contains(propName)) {
                long value =  prop.getLong();
                metadata.put(propName, value );
            }else if(Arrays.asList(boolProperties).contains(propName)) {
                Boolean value = prop.getBoolean();
                if(value!=null) {
                    metadata.put(propName, value);
                }
            }
            else {
                String value = prop.getString();
                if(value!=null){
                    metadata.put(propName, value);
                }
            }
        } catch (JSONException e) {
            log.warn("Error: Unable to putmetadata due to",e);
        }
    }

    private void setPropProperty(String key, JSONObject metadata,NodeHolder reviewNode)
    {
        try {
            // A javax.jcr.Value is passed to NodeUtils unchanged, so it keeps its own JCR type
            // instead of being converted by name.
            if(metadata.has(key) && metadata.get(key) instanceof Value) {
                NodeUtils.setProperty(reviewNode.getJcrNode(), key, (Value) metadata.get(key));
            }
            else if(Arrays.asList(longProperties).contains(key)) {
                // A value that cannot be read as a number throws JSONException, which skips only
                // this key.
                Long value = metadata.getLong(key);
                reviewNode.setProperty(key,value);
            }
            else if(Arrays.asList(boolProperties).contains(key)) {
                Boolean value = metadata.getBoolean(key);
                reviewNode.setProperty(key,value);
            }
            else {

                String value = metadata.getString(key);
                if(value!=null) {
                    reviewNode.setProperty(key, value);
                }

            }


        } catch (JSONException e) {
            log.warn("Error: Unable to putmetadata due to ",e);
        }
    }


    public NodeHolder getEventsNode(String reviewId,State state)
    {
        NodeHolder reviewNode = getReviewNode(reviewId,state);
        return getEventsNode(reviewNode);
    }

    public NodeHolder getEventsNode(NodeHolder reviewNode)
    {
         // The users node in getUserNode is reached the same way under the review node.
         return reviewNode.getOrAddNode("events","nt:unstructured");
    }

    public NodeHolder getUserNode(NodeHolder reviewNode)
    {
        return reviewNode.getOrAddNode("users","nt:unstructured");
    }


    public NodeHolder getReviewNode(String reviewId,State state) {
        NodeHolder dataNode = new NodeHolder("/var/dxml/reviews/data",state);
        MultiLevelTree bReviewTree = new MultiLevelTree(dataNode, 3, 20);
        return bReviewTree.find(reviewId);
    }

    public String getReviewId(NodeHolder reviewNode) {
        return reviewNode.getString("rId");
    }

    public List<String> getTopicsInReview(NodeHolder node) {
        // split takes a regex, so the pipe is escaped; for example, "a.dita|b.dita" gives [a.dita,
        // b.dita].
        String delimeter = "\\|" ;
        if(node.hasProperty("orgTopics")) {
            PropertyHolder property = node.getPropertyIfExists("orgTopics");
            String prop = property.getString();
            // Arrays.asList returns a fixed-size list, so callers cannot add to it, unlike the
            // empty ArrayList returned below.
            return Arrays.asList(prop.split(delimeter));
        }else {
            return new ArrayList<String>();
        }
    }

}
