// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.wcm.api;

import org.apache.sling.api.adapter.Adaptable;

/** A page: a cq:Page node with its jcr:content. */
public interface Page extends Adaptable {
}
