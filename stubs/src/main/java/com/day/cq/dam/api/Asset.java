// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.api;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;

/** A DAM asset: a dam:Asset node whose jcr:content/renditions/original holds the file. */
public interface Asset {

    String getMimeType();

    long getLastModified();

    void addRendition(String name, InputStream is, String mimeType);

    boolean isBatchMode();

    void setBatchMode(boolean batchMode);

    Revision createRevision(String label, String comment) throws Exception;

    Collection<Revision> getRevisions(Calendar cal) throws Exception;
}
