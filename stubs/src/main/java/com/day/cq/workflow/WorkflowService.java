// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.workflow;

import javax.jcr.Session;

/** Gives workflow sessions. */
public interface WorkflowService {

    WorkflowSession getWorkflowSession(Session session);
}
