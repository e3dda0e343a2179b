// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

/** The data of a workflow: payload type (e.g. JCR_PATH), payload and metadata. */
public interface WorkflowData {

    String getPayloadType();

    Object getPayload();

    MetaDataMap getMetaDataMap();
}
