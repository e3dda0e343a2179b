// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.replication;

/** The replication actions that callers ask for. */
public enum ReplicationActionType {
    ACTIVATE,
    DELETE
}
