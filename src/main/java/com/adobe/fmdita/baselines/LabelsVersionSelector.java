/*
 * Picks, for a path, the version carrying the first label from a comma-separated list that appears
 * in the path's version history, and otherwise hands the path to the next selector in the chain.
 * The label string is split once in the constructor. Each select call opens a service-user
 * resolver, adapts it to a JCR session and delegates to selectBaselineRefForPath, which callers
 * may also invoke directly with their own session. Label order sets priority, because the first
 * label found wins.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base selector Constructs version name on the basis of list of labels given if
 * not found , invoke latest or working copy selector
 * 
 * 
 */
public class LabelsVersionSelector extends DefaultVersionSelector {

	private String listOfLabels;

	/**
	 * Stays null when the label string is blank, and otherwise holds the trimmed labels in the
	 * order given, so readers of getAppliedLabels must allow for null.
	 */
	private List<String> appliedLabels = null;

	private ResourceResolverFactory resourceResolverFactory;

	private final Logger log = LoggerFactory
			.getLogger(LabelsVersionSelector.class);

	public LabelsVersionSelector(String listOfLabels,
			ResourceResolverFactory resourceResolverFactory) {
		super();
		this.listOfLabels = listOfLabels;
		this.resourceResolverFactory = resourceResolverFactory;
		// Labels are parsed once at construction, and select only reads the resulting list.
		this.getListOfLabels();
	}

	private void getListOfLabels() {
		if (StringUtils.isBlank(listOfLabels)) {
			log.info("list of labels is empty will default to latest or working copy selector");
		} else {
			appliedLabels = new ArrayList<>();
			// Example: "v1, release ,final" gives ["v1", "release", "final"]; an inner empty
			// piece, as in "a,,b", is kept as an empty string.
			for (String s : listOfLabels.split(",")) {
				this.getAppliedLabels().add(s.trim());
				log.debug("Adding label {} to the list of labels for validation ", s);
			}
		}
	}

	public BaselineRef select(String path) throws Exception {
		// The resolver is opened for this call alone and closed when the block exits, including
		// after the return. A RepositoryException is logged and turns into a null result, while
		// other exceptions reach the caller.
		try (ClosableResolver loggedInResolver = new ClosableResolver(
				resourceResolverFactory,
				"fmdita-serviceuser");) {
			ResourceResolver resolver =loggedInResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			return selectBaselineRefForPath(session, path);
		} catch (RepositoryException e) {
			log.warn("{} failed to select ref: {}", e.getMessage());
			log.debug("{} failed to select ref: {}", e);
		}

		log.warn("failed to select ref");
		return null;
	}

	public BaselineRef selectBaselineRefForPath(Session session, String path)
			throws Exception {

		BaselineRef bref = new BaselineRef();
		if (this.getAppliedLabels() != null && this.getAppliedLabels().size() > 0) {
			// A missing path makes getNode throw a PathNotFoundException instead of reaching the
			// next selector.
			if (!session.getNode(path).hasProperty("jcr:versionHistory")) {
				log.info(
						"node {} does not have a version history not checking labels move to next selector ",
						path);
				return goNext(path);
			}
			VersionHistory history = null;
			try {
				history = session.getWorkspace().getVersionManager()
						.getVersionHistory(path);
			} catch (RepositoryException e) {
				log.debug(
						" error while trying to get version history for path {} ",
						path, e);
				return goNext(path);
			}
			// Labels are tried in list order and the loop returns on the first match. With
			// ["release", "draft"], where "release" is on 1.2 and "draft" on 1.3, version 1.2 is
			// chosen.
			for (String label : this.getAppliedLabels()) {
				log.debug(
						" currently searching label {} in the version history for path {} ",
						label, path);
				Version ver = NodeUtils
						.getNodeForWhichlabelExistsInNodeHistory(history,
								label);
				if (ver != null) {
					bref.activeVersion = ver.getName();
					bref.selectedVersion = ver.getName();
					log.debug("version selected for path {} is {} ", path,
							bref.activeVersion);
					return bref;
				}
			}
			log.info(
					"could not find any of the labels in the version history path for {} moving to next selector ",
					path);
			return goNext(path);
		} else {
			log.info("No labels provided move to next selector ");
			return goNext(path);
		}		
	}

	public List<String> getAppliedLabels() {
		return appliedLabels;
	}
}
