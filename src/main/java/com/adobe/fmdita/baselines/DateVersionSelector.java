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
 * Selects the version of a path that was current at a given date
 * 
 */
public class DateVersionSelector extends DefaultVersionSelector {

	private Date date;
	private Session session;

	private final static Logger log = LoggerFactory
			.getLogger(DateVersionSelector.class);

	public DateVersionSelector(Date date, Session session) {
		this.date = date;
		this.session = session;
	}

	/**
	 * Return the newest version created at or before the date, or the
	 * earliest version if there is none.
	 * 
	 * @throws Exception
	 */
	public BaselineRef select(String path) throws Exception {

		BaselineRef bref = new BaselineRef();
		VersionIterator vi = null;
		Version latest = null;
		Version res = null;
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
		res = null;
		while (vi.hasNext()) {
			Version ver = vi.nextVersion();
			// The root version is a placeholder with no content and is never chosen.
			if (ver.getName().equals("jcr:rootVersion")) {
				continue;
			} else if (latest == null) {
				latest = ver;
			}

			// Both dates come from getCreated, so versions are compared by creation time, not by
			// their names.
			Date date_latest = latest.getCreated().getTime();
			Date date_current = ver.getCreated().getTime();

			// keeping the earliest version as fallback in case no version
			// exists at or before the given date
			if (date_latest.compareTo(date_current) > 0) {
				latest = ver;
			}
			// keep the newest version created at or before the given date
			if (date.compareTo(date_current) >= 0) {
				if (res == null) {
					res = ver;
				} else {
					Date date_res = res.getCreated().getTime();
					if (date_res.compareTo(date_current) < 0) {
						res = ver;
					}
				}
			}
		}

		// With no version at or before the date the earliest one is used; with no versions besides
		// the root, the next selector in the chain decides.
		if (latest == null) {
			return goNext(path);
		}
		if (res == null) {
			res = latest;
		}
		bref.activeVersion = res.getName();
		bref.selectedVersion = res.getName();
		log.debug("version selected for path {} is {} ", path,
				bref.activeVersion);
		return bref;

	}

	public Date getDate() {
		return date;
	}

}
