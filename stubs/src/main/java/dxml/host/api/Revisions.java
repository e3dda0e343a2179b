// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

/** Revisions of assets and pages are JCR versions of their node (made versionable on the first revision). */
final class Revisions {

    private Revisions() {
    }

    /** Saves the session, checks the node in and out again and labels the version (its name when label is empty). */
    static JcrRevision create(Node node, String label, String comment) throws RepositoryException {
        Session session = node.getSession();
        if (!node.isNodeType("mix:versionable")) {
            node.addMixin("mix:versionable");
        }
        if (comment != null && !comment.isEmpty() && node.hasNode("jcr:content")) {
            Node content = node.getNode("jcr:content");
            if (content.getPrimaryNodeType().canSetProperty("cq:versionComment", session.getValueFactory().createValue(comment))) {
                content.setProperty("cq:versionComment", comment);
            }
        }
        session.save();
        String path = node.getPath();
        VersionManager vm = session.getWorkspace().getVersionManager();
        Version version = vm.checkin(path);
        vm.checkout(path);
        String versionLabel = (label == null || label.isEmpty()) ? version.getName() : label;
        vm.getVersionHistory(path).addVersionLabel(version.getName(), versionLabel, true);
        return new JcrRevision(version);
    }

    /** The revisions of a node, newest first; with a date, only those created up to it. */
    static List<JcrRevision> list(Node node, Calendar cal) throws RepositoryException {
        List<JcrRevision> revisions = new ArrayList<>();
        if (!node.isNodeType("mix:versionable")) {
            return revisions;
        }
        VersionHistory history = node.getSession().getWorkspace().getVersionManager().getVersionHistory(node.getPath());
        VersionIterator versions = history.getAllVersions();
        while (versions.hasNext()) {
            Version version = versions.nextVersion();
            if ("jcr:rootVersion".equals(version.getName())) {
                continue;
            }
            if (cal == null || !version.getCreated().after(cal)) {
                revisions.add(new JcrRevision(version));
            }
        }
        Collections.reverse(revisions);
        return revisions;
    }
}
