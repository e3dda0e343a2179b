// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

/** The data of a workflow in both workflow APIs: payload type, payload and metadata. */
public class HostWorkflowData implements com.day.cq.workflow.exec.WorkflowData, com.adobe.granite.workflow.exec.WorkflowData {

    private final String payloadType;
    private final Object payload;
    private final HostMetaDataMap metaDataMap = new HostMetaDataMap();

    public HostWorkflowData(String payloadType, Object payload) {
        this.payloadType = payloadType;
        this.payload = payload;
    }

    @Override
    public String getPayloadType() {
        return payloadType;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public HostMetaDataMap getMetaDataMap() {
        return metaDataMap;
    }
}
