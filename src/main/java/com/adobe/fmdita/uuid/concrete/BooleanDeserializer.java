package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads back a reference written by BooleanSerializer; the reference factory decides again
 * whether the text is a uuid or a path.
 */
public class BooleanDeserializer implements JsonDeserializer<Reference> {

    @Override
    public Reference deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Expects an object of the form {"value": text}. A missing key throws
        // NullPointerException. The source is null because it was never written.
        String value = json.getAsJsonObject().get(BooleanSerializer.VALUE).getAsString();
        // The kind is decided with the uuid patterns current at read time, which may differ from
        // those at write time.
        return ReferenceFactory.getInstance().getReference(null, value);
    }
}
