package com.adobe.fmdita.uuid;

import javax.jcr.Property;

/**
 * A persistent two-way map between paths and uuids. The flag names which side the key is on:
 * true for a path (path to uuid), false for a uuid (uuid to path).
 */
public interface DualMapDataStore {

    /**
     * @return the stored property holding the value mapped to the key, or null when there is none
     */
    Property getValue(String key, boolean isPath) throws Exception;

    /**
     * Maps key to value and value back to key.
     */
    void setValue(String key, String value, boolean isPath) throws Exception;

    /**
     * Removes the entry of the key on the given side.
     */
    void removeValue(String key, boolean isPath) throws Exception;
}
