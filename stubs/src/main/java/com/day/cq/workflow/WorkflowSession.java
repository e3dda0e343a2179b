// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow;

import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

/** A workflow session bound to a JCR session: finds models and starts workflows. */
public interface WorkflowSession {

    WorkflowModel getModel(String id) throws WorkflowException;

    WorkflowData newWorkflowData(String payloadType, Object payload);

    void startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException;
}
