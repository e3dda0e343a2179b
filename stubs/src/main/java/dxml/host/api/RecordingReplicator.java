// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;

/**
 * Replication stand-in: there are no other instances, so each call is only recorded, in the log and on
 * the node (its jcr:content when it has one) as cq:lastReplicationAction, cq:lastReplicated and
 * cq:lastReplicatedBy (mixin cq:ReplicationStatus), saved.
 */
public class RecordingReplicator implements Replicator {

    private static final Logger LOG = LoggerFactory.getLogger(RecordingReplicator.class);

    @Override
    public void replicate(Session session, ReplicationActionType type, String path) {
        LOG.info("Replication recorded (not sent): {} {} by {}", type, path, session.getUserID());
        try {
            if (!session.nodeExists(path)) {
                return;
            }
            Node node = session.getNode(path);
            Node target = node.hasNode("jcr:content") ? node.getNode("jcr:content") : node;
            if (!target.isNodeType("cq:ReplicationStatus")) {
                if (!target.canAddMixin("cq:ReplicationStatus")) {
                    return;
                }
                target.addMixin("cq:ReplicationStatus");
            }
            String action = type.name().charAt(0) + type.name().substring(1).toLowerCase();
            target.setProperty("cq:lastReplicationAction", action);
            target.setProperty("cq:lastReplicated", Calendar.getInstance());
            target.setProperty("cq:lastReplicatedBy", session.getUserID());
            session.save();
        } catch (RepositoryException e) {
            // Failures are only logged here, whereas the host's Replicator throws a
            // ReplicationException.
            LOG.warn("Could not record the replication of {} on the node", path, e);
        }
    }
}
