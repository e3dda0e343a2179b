package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Node of Trie
 * Each node contains a json Object and a map. The map can contain children
 */
public class TrieNode<T> {

    /**
     * JsonObject associated with this node
     */
    JSONObject obj;

    /**
     * children of this node
     */
    Map<T,TrieNode> children;


    /**
     * creates a TrieNode with the given Json object and an empty map to store children for the trieNode.
     * @param obj object associated with the node
     */
    public TrieNode(JSONObject obj)
    {
        // The children map is always created, so children is never null and traversal needs no
        // null check.
        this.obj = obj;
        this.children = new HashMap<T,TrieNode>();
    }


    public JSONObject getObj() {
        return obj;
    }

    public Map<T, TrieNode> getChildren() {
        return children;
    }

}
