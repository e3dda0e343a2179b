// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow.exec;

/** A work item of a running workflow. */
public interface WorkItem {

    WorkflowData getWorkflowData();
}
