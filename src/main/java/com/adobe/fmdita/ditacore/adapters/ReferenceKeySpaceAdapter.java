package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.ditacore.Reference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rewrites key-based references (keyref, conkeyref) through a key space into references to the
 * paths their keys point to.
 */
public class ReferenceKeySpaceAdapter {

    /**
     * This is held as given, not copied, so later changes to the map affect adapt.
     */
    private final Map<String, String> keySpace;

    /**
     * @param keySpace key name to target path, as SimpleKeySpaceAdapter gives it; may be null
     */
    public ReferenceKeySpaceAdapter(Map<String, String> keySpace) {
        this.keySpace = keySpace;
    }

    /**
     * A keyref or conkeyref "key/element" whose key is in the key space becomes a resolved
     * reference of the same type to "path#element" ("path" for a bare key); other references,
     * and keys the key space lacks, are passed on unchanged.
     */
    public List<Reference> adapt(List<Reference> references) {
        // The result has the input's order and size, and references left unchanged are the same
        // objects.
        List<Reference> adapted = new ArrayList<>(references.size());
        for (Reference reference : references) {
            adapted.add(adapt(reference));
        }
        return adapted;
    }

    private Reference adapt(Reference reference) {
        if (!reference.isKeyBased() || keySpace == null || reference.getValue() == null) {
            return reference;
        }
        String value = reference.getValue();
        // Only the first slash splits. For example, "k/sec/p" gives key "k" and element "sec/p".
        int slash = value.indexOf('/');
        String key = slash < 0 ? value : value.substring(0, slash);
        // The lookup uses the whole name, so a scoped key must appear as "scope.key".
        String path = keySpace.get(key);
        if (path == null) {
            return reference;
        }
        // Example: with k mapped to "/content/a.dita", "k/t1" becomes "/content/a.dita#t1". "k/"
        // becomes "/content/a.dita#".
        String resolved = slash < 0 ? path : path + "#" + value.substring(slash + 1);
        return new Reference(resolved, reference.getType(), true);
    }
}
