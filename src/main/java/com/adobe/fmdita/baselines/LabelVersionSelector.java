package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.DitaException;

import javax.jcr.Session;
import javax.jcr.version.Version;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Select version with a label
 * 
 */
public class LabelVersionSelector extends DefaultVersionSelector {
	private String appliedLabel;
	private Session session;
	private boolean fail;

	private final static Logger log = LoggerFactory
			.getLogger(LabelVersionSelector.class);

	/**
	 * 
	 * @param label
	 * @param fail
	 *            : If the label is not found, whether to fail (true) or to use
	 *            the next rule (false).
	 */
	public LabelVersionSelector(String label, boolean fail, Session session) {
		this.appliedLabel = label;
		this.session = session;
		this.fail = fail;
	}

	/**
	 * 
	 * According to the selector conditions it selects appropriate version.
	 * According to the fail parameter, it might throw error or move to next
	 * rule if path does not have the label applied.
	 * 
	 * @throws Exception
	 * 
	 */
	public BaselineRef select(String path) throws Exception {
		BaselineRef bref = new BaselineRef();
		Version ver = NodeUtils
				.getNodeForWhichlabelExistsInNodeHistory(
						session, path, appliedLabel);
		if (ver != null) { // Label exists
			bref.activeVersion = ver.getName();
			bref.selectedVersion = ver.getName();
			log.debug("version selected for path {} is {} ", path,
					bref.activeVersion);
			return bref;
		} else if (fail && 
				XmlGlobals.DITA_FILE_EXTENSIONS.contains( FilenameUtils.getExtension(path))) {
			log.warn("no version with label {} found for {}  ", appliedLabel,
					path);
			throw new DitaException("No version with label " + appliedLabel
					+ " found for " + path);
		} else {
			log.debug("moving to next selector as label {} not found for path {}  ", appliedLabel, path);
			// Calls next directly rather than goNext, so a missing next throws a
			// NullPointerException instead of returning null.
			return next.select(path);
		}
	}

	public String getAppliedLabel() {
		return appliedLabel;
	}

	public boolean isFail() {
		return fail;
	}
}
