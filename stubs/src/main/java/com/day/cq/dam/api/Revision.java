// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.api;

import javax.jcr.version.Version;

/** A revision (a JCR version) of an asset. */
public interface Revision {

    Version getVersion();

    String getLabel();
}
