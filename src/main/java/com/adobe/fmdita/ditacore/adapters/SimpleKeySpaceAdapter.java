package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.Key;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Turns the key space of a map into key name to repository path of the key's target.
 */
public class SimpleKeySpaceAdapter {

    /**
     * Each key with a local target maps to the absolute path of that target, resolved against
     * the map that defines the key, percent-decoded and without its fragment. Keys with no
     * @href (text-only keys) or with a web URL as target are left out.
     */
    public Map<String, String> adapt(Map<String, Key> keySpace) {
        // LinkedHashMap keeps the key space's order.
        Map<String, String> paths = new LinkedHashMap<>();
        keySpace.forEach((name, key) -> {
            String href = key.getHref();
            if (StringUtils.isBlank(href) || PathUtils.isWebUrl(href)) {
                return;
            }
            // The href is resolved against the map that defines the key, so keys from submaps
            // point beside that submap.
            String path = PathUtils.getAbsolutePath(key.getDitamap(), PathUtils.decodeIfInternal(href.trim(), "UTF-8"));
            // The fragment is dropped so ReferenceKeySpaceAdapter can append the keyref's own
            // element part.
            path = PathUtils.getURLWithoutBookmark(path);
            if (StringUtils.isNotBlank(path)) {
                paths.put(name, path);
            }
        });
        return paths;
    }
}
