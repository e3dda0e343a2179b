// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.replication;

import javax.jcr.Session;

/** Replicates content to other instances. */
public interface Replicator {

    void replicate(Session session, ReplicationActionType type, String path);
}
