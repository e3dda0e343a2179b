// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow.model;

/** A workflow model, as found by WorkflowSession.getModel. */
public interface WorkflowModel {
}
