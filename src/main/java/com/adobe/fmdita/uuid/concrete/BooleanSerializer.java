package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a reference of a cached link as JSON: its text alone, not the path of the document it is
 * written in, which a move or copy leaves behind. BooleanDeserializer reads it back.
 */
public class BooleanSerializer implements JsonSerializer<Reference> {

    static final String VALUE = "value";

    @Override
    public JsonElement serialize(Reference ref, Type type, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // toString gives the text as written, fragment included, e.g. {"value":"GUID-x.dita#t"}.
        // The containing document's path is left out on purpose.
        obj.addProperty(VALUE, ref.toString());
        return obj;
    }
}
