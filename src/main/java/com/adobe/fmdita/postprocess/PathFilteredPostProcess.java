/*
 * Contract for a set of repository paths that post-processing should skip, read and changed
 * through a session the caller supplies.
 */
package com.adobe.fmdita.postprocess;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface PathFilteredPostProcess {

	Set<String> getIgnoredPaths(Session session) throws RepositoryException;
	void removeIgnoredPath(Session session, String path)throws RepositoryException;
	void addIgnoredPath(Session session, String path) throws RepositoryException;
}
