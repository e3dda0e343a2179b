package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Trie to store Json Objects. Object of any depth can be stored and retrieved in/from this trie.
 * Each token to be inserted must be of Type <T>.
 */
public class Trie<T> {

    /**
     * Root node of trie
     */
    TrieNode<T> root;

    public Trie() {
        this.root = new TrieNode(null);
    }

    /**
     * Inserts an object for given token array
     *
     * @param tarr token array
     * @param json object  to store
     */
    public void insert(T[] tarr, JSONObject json) {
        // Tokens are matched by equals/hashCode on the child map keys.
        TrieNode<T> node = this.root;

        for (T t : tarr) {
            if (node.children.containsKey(t)) {
                // token exists, move to next node
                node = node.children.get(t);
            } else {
                //token does not exist, add new node in trie
                TrieNode temp = new TrieNode(null);
                node.children.put(t, temp);
                node = temp;
            }
        }
        // An empty token array stores the object on the root; inserting again at the same path
        // replaces the earlier object.
        node.obj = json;
    }


    /**
     * Retrieves the object associated with given token array. Returns null if for the given array object is not found.
     *
     * @param tarr token array
     * @return the stored object, or null
     */
    public JSONObject retrieve(T[] tarr) {
        // An empty token array returns the root's object.
        TrieNode<T> node = this.root;
        boolean flag = true;

        for (T t : tarr) {
            if (node.children.containsKey(t)) {
                node = node.children.get(t);
            } else {
                flag = false;
                break;
            }
        }
        // A full path match can still return null when only a longer path was inserted there.
        if (flag == true) {
            return node.obj;
        }
        //object not found
        return null;
    }


    /**
     * Deletes the object associated with input token array
     *
     * @param tarr  token array
     * @return true if the path of the token array exists in the trie
     */
    public boolean delete(T[] tarr) {
        // Only clears the stored object; nodes stay, so later prefix and child lookups still walk
        // through them.
        TrieNode<T> node = this.root;
        boolean flag = true;

        for (T t : tarr) {
            if (node.children.containsKey(t)) {
                node = node.children.get(t);
            } else {
                //key not found
                flag = false;
                break;
            }
        }
        if (flag == true) {
            node.obj = null;
        }
        return flag;
    }


    /**
     * Returns the object associated with largest prefix match of the tokens in input. Note: the prefix
     * is computed on the basis of tokens not string/strnig pattern.
     *
     * @param tarr token array
     * @return the object of the deepest matching prefix, or null
     */
    public JSONObject largestPrefix(T[] tarr) {
        TrieNode<T> node = this.root;
        JSONObject result = null;
        // Returns the object on the deepest matched node that has one; for stored [a] and [a,b,c],
        // input [a,b,x] returns the [a] object.
        for (T t : tarr) {
            if (node.children.containsKey(t)) {
                node = node.children.get(t);

                if (node.obj != null) {
                    // there is an object associated with currently prefix,
                    // keep iterating for deepest prefix with associated object
                    result = node.obj;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the children associated with largest prefix match  tokens in input. Note: the prefix
     * is computed on the basis of tokens not string/strnig pattern.
     *
     * @param tarr token array
     * @return the children of the deepest matching node, or null if nothing matches
     */
    public Map<T, TrieNode> getChildren(T[] tarr) {
        // Returns null for an empty array or a missing first token; otherwise the children of the
        // last matched node, which may be an empty map.
        TrieNode<T> node = this.root;
        Map<T, TrieNode> result = null;

        for (T t : tarr) {
            if (node.children.containsKey(t)) {
                node = node.children.get(t);

                if (node.children != null) {
                    result = node.children;
                }
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Checks whether the tokens of the given pattern occur in order along some path
     * from the root; other nodes may lie between matched tokens.
     *
     * @param tarr input pattern
     * @return true if such a path exists, false otherwise.
     */
    public boolean checkPartial(T[] tarr)
    {
        return checkPartial(Arrays.asList(tarr), root);
    }

    /**
     * Matches the first token at this node's children or skips one level; for stored [a,b,c],
     * pattern [a,c] and pattern [c] both match.
     */
    private boolean checkPartial(List<T> str, TrieNode<T> t)
    {
        if(str.size() == 0)
            return true;

        T val = str.get(0);
        boolean ret = false;

        if(t.children.containsKey(val))
        {
            // subList is a view, so the recursion does not copy the pattern.
            List<T> ro = str.subList(1, str.size());
            ret = checkPartial(ro, t.children.get(val));
        }

        if(ret == false)
        {
            // Backtracking explores every subtree, so a failing search visits the whole trie below
            // this node.
            for(Map.Entry<T, TrieNode> e : t.children.entrySet()){
                TrieNode tn = e.getValue();
                ret = checkPartial(str, tn);
                if(ret)
                    break;
            }
        }

        return ret;
    }
}
