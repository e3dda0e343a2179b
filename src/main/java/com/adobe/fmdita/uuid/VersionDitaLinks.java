package com.adobe.fmdita.uuid;

import java.util.HashMap;
import java.util.Map;

/**
 * The forward links of the versions of a resource, by version name. Stored as JSON by the version
 * reference cache.
 */
public class VersionDitaLinks {

    /**
     * Keyed by version name; a version with no entry has no cached links.
     */
    public Map<String, VersionDitaLink> map = new HashMap<>();
}
