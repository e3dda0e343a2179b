package com.adobe.fmdita.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * A referenced path (a file, or "file#element" for conrefs) with the paths of the files that
 * refer to it.
 */
public class BackwardRefModel {

    private String path;
    /**
     * Starts empty for the no-argument constructor, but setRefs may still set it to null.
     */
    private List<String> refs = new ArrayList<>();

    public BackwardRefModel() {
    }

    public BackwardRefModel(String path, List<String> refs) {
        this.path = path;
        // The list is stored as given, not copied, so later changes to it show in the model.
        this.refs = refs;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<String> getRefs() {
        return refs;
    }

    public void setRefs(List<String> refs) {
        this.refs = refs;
    }

    /**
     * Writes a model as {"path": ..., "refs": [...]}.
     */
    public static JsonSerializer<BackwardRefModel> getSerializer() {
        return (model, type, context) -> {
            JsonObject obj = new JsonObject();
            obj.addProperty("path", model.getPath());
            JsonArray refs = new JsonArray();
            // A null list is written as an empty array, so "refs" is always present in the output.
            if (model.getRefs() != null) {
                model.getRefs().forEach(refs::add);
            }
            obj.add("refs", refs);
            return obj;
        };
    }
}
