/*
 * Chooses the version of a path with the newest creation time, ignoring the root version, and
 * reads history through the session given at construction. Paths with no jcr:versionHistory
 * property, or whose history holds only the root version, are passed to the next selector.
 */
package com.adobe.fmdita.baselines;

import java.util.Date;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the most recently created version of a path
 * 
 */
public class LatestVersionSelector extends DefaultVersionSelector {

	private Session session;
	private final static Logger log = LoggerFactory
			.getLogger(LatestVersionSelector.class);

	public LatestVersionSelector(Session session)
	{
		this.session = session;
	}
	
	/**
	 * Return the latest version, or the next selector's result if the path
	 * has no versions.
	 * 
	 */
	public BaselineRef select(String path) throws Exception  {

		BaselineRef bref = new BaselineRef();	
		// Checking the property first sends unversioned nodes to the next selector rather than
		// into the catch below, which rethrows.
		if (!session.getNode(path).hasProperty("jcr:versionHistory")) {
			log.debug(
					"failed to get version hisotry for path  {} going to next selector",
					path);
			return goNext(path);
		}
		VersionIterator vi = null;
		Version latest = null;
		try {
			log.debug("trying to get version history for path {} ", path);
			VersionHistory vh = session.getWorkspace().getVersionManager()
					.getVersionHistory(path);
			vi = vh.getAllVersions();
		} catch (RepositoryException e) {
			log.debug("failed to get version hisotry for path  {} ", path, e);
			throw e;
		}

		latest = null;
		while (vi.hasNext()) {
			Version ver = vi.nextVersion();
			// Every JCR version history starts with jcr:rootVersion, which is not a saved state of
			// the node, so it is never a candidate.
			if (ver.getName().equals("jcr:rootVersion")) {
				continue;
			} else if (latest == null) {
				latest = ver;
			}

			Date date_latest = latest.getCreated().getTime();
			Date date_current = ver.getCreated().getTime();

			// Only a strictly later time replaces the current pick, so on equal times the version
			// met first stays. For versions created at 10:00, 12:00 and 11:00, the 12:00 one is
			// kept.
			if (date_latest.compareTo(date_current) < 0)
				latest = ver;
		}
		if (latest == null) {
			return goNext(path);
		} else {
			bref.activeVersion = latest.getName();
			bref.selectedVersion = latest.getName();
			log.debug("version selected for path {} is {} ", path,
					bref.activeVersion);
			return bref;
		}
	}

}
