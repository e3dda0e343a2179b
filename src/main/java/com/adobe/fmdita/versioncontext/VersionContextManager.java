package com.adobe.fmdita.versioncontext;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.LatestVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.json.JSONObject;

/**
 * Picks the version of a file by a version context: a version selector spec in the form
 * VersionSelectorFactory reads ({"operation": "LABEL", "data": {"label": ..., "fail": ...}}, ...).
 * A context without an operation selects the latest version. A context with
 * {@link #PICK_AUTOMATICALLY} true marks the picked versions to be chosen again when the baseline is
 * used.
 */
public class VersionContextManager {

    /** Key of the context, and of a picked version's data, that marks an automatic pick. */
    public static final String PICK_AUTOMATICALLY = "pickAutomatically";

    private final VersionSelector selector;
    private final boolean pickAutomatically;

    /**
     * @param context    the version context, may be null
     * @param sourcePath path of the map the baseline belongs to
     */
    public VersionContextManager(Map<?, ?> context, String sourcePath, Session session) {
        // A null context becomes an empty spec, so it has no operation and the latest version is
        // selected, with pickAutomatically false.
        JSONObject spec = new JSONObject(context == null ? new HashMap<>() : context);
        if (spec.has("operation")) {
            // The whole context, pickAutomatically included, goes to the factory as the spec
            // string.
            selector = VersionSelectorFactory.getVersionSelector(spec.toString(), sourcePath, session);
        } else {
            selector = new LatestVersionSelector(session);
        }
        // A missing key gives false. org.json also reads the string "true" as true.
        pickAutomatically = spec.optBoolean(PICK_AUTOMATICALLY, false);
    }

    /**
     * The version picked for the path, or null when the context picks none.
     */
    public BaselineRef select(String path) throws Exception {
        // The constructor builds LatestVersionSelector with new, so a null here can only come from
        // the factory call.
        if (selector == null) {
            throw new IllegalArgumentException("Invalid version context for " + path);
        }
        return selector.select(path);
    }

    public boolean isPickAutomatically() {
        return pickAutomatically;
    }
}
