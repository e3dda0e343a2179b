// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import javax.jcr.RepositoryException;
import javax.jcr.version.Version;

/** A revision of an asset or a page: one JCR version and its first label. */
public class JcrRevision implements com.day.cq.dam.api.Revision, com.day.cq.wcm.api.Revision {

    private final Version version;

    JcrRevision(Version version) {
        this.version = version;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String getLabel() {
        try {
            String[] labels = version.getContainingHistory().getVersionLabels(version);
            return labels.length > 0 ? labels[0] : null;
        } catch (RepositoryException e) {
            return null;
        }
    }
}
