// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.workflow.metadata;

import java.util.Map;

/** Workflow metadata (Granite workflow API). */
public interface MetaDataMap extends Map<String, Object> {
}
