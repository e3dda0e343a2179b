// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.wcm.api;

/** A revision of a page. */
public interface Revision {

    String getLabel();
}
