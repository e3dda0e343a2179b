// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.wcm.api;

import java.util.Calendar;
import java.util.Collection;

import org.apache.sling.api.resource.Resource;

/** Creates, finds, deletes and versions pages. */
public interface PageManager {

    Page getPage(String path);

    Page create(String parentPath, String pageName, String template, String title, boolean autoSave) throws WCMException;

    void delete(Resource resource, boolean shallow) throws WCMException;

    void delete(Resource resource, boolean shallow, boolean autoSave, boolean archive) throws WCMException;

    Revision createRevision(Page page) throws WCMException;

    Collection<Revision> getRevisions(String path, Calendar cal) throws WCMException;
}
