/*
 * Collects the status report that the controller serializes: build properties as key/value pairs,
 * the names of active and inactive bundles, and two flags. Gson reads the fields directly, so the
 * JSON keys follow the field names, not the getters.
 */
package com.adobe.dxml.status.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DxmlStatusDto {
    /**
     * A later addKeyValue with the same key overwrites the earlier value.
     */
    private final Map<String, String> buildDetails = new HashMap<>();
    private final List<String> activeBundles = new ArrayList<>();
    private final List<String> inactiveBundles = new ArrayList<>();

    private boolean isCloud;
    private boolean isUuid;

    public void addKeyValue(String key, String value) {
        buildDetails.put(key, value);
    }

    public void addActiveBundle(String bundleName) {
        activeBundles.add(bundleName);
    }

    public void addInactiveBundle(String bundleName) {
        inactiveBundles.add(bundleName);
    }

    /**
     * The getters return copies, so callers cannot change the report through them.
     */
    public Map<String, Object> getBuildDetails() {
        return new HashMap<>(buildDetails);
    }

    public List<String> getActiveBundles() {
        return new ArrayList<>(activeBundles);
    }

    public List<String> getInactiveBundles() {
        return new ArrayList<>(inactiveBundles);
    }

    public boolean isCloud() {
        return isCloud;
    }

    public void setCloud(boolean cloud) {
        isCloud = cloud;
    }

    public boolean isUuid() {
        return isUuid;
    }

    public void setUuid(boolean uuid) {
        isUuid = uuid;
    }
}
