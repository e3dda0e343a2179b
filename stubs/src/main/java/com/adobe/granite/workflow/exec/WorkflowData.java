// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.workflow.exec;

/** The data of a running workflow (Granite workflow API): its payload. */
public interface WorkflowData {

    Object getPayload();
}
