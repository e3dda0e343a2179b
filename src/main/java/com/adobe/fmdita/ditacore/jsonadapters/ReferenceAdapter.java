package com.adobe.fmdita.ditacore.jsonadapters;

import com.adobe.fmdita.ditacore.Reference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson serializer of a Reference as an object keyed by its DITA attribute, for example
 * {"href": "a.dita"} or {"keyref": "k"}, the form the stored outrefs have.
 */
public class ReferenceAdapter implements JsonSerializer<Reference> {

    @Override
    public JsonElement serialize(Reference reference, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // Only one property is written. The resolved flag is not kept, so a resolved keyref is
        // stored under "keyref" holding its path.
        json.addProperty(reference.getType().getAttribute(), reference.getValue());
        return json;
    }
}
