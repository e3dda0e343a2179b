// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.workflow;

import org.apache.sling.api.adapter.Adaptable;

/** A workflow session (Granite workflow API); adapts to the JCR Session and the ResourceResolver. */
public interface WorkflowSession extends Adaptable {
}
