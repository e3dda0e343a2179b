// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

/** A work item in both workflow APIs: the step's view of the workflow data. */
public class HostWorkItem implements com.day.cq.workflow.exec.WorkItem, com.adobe.granite.workflow.exec.WorkItem {

    private final HostWorkflowData workflowData;

    public HostWorkItem(HostWorkflowData workflowData) {
        this.workflowData = workflowData;
    }

    /**
     * This is the only method given here. A real WorkItem also gives its id, workflow and node.
     */
    @Override
    public HostWorkflowData getWorkflowData() {
        return workflowData;
    }
}
