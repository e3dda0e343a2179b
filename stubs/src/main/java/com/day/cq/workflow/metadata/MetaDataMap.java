// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow.metadata;

import java.util.Map;

/** Workflow metadata: a map with typed reads. */
public interface MetaDataMap extends Map<String, Object> {

    <T> T get(String name, Class<T> type);
}
