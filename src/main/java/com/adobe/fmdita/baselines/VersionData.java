/*
 * Builds a map describing one version of a node: the frozen node path, the creation time in
 * milliseconds, sorted labels, referenced asset paths and, for map files, map-dependent asset
 * paths. References come from PostProcessVersion, and the DitaReferenceProvider supplies them when
 * that call throws. Only nodes of type dam:Asset are kept. Any exception is logged and the map is
 * returned empty, because every key is put only at the end.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.DitaReferenceProvider;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects path, date, references, labels and map dependents of a version
 * 
 */
public class VersionData {

	protected final static Logger log = LoggerFactory
			.getLogger(VersionData.class);

	public static Map<String, Object> fetchVersionData(Version currentVersion,
			DitaReferenceProvider refProvider, Session session, Node currNode) {

		Map<String, Object> version = new HashMap<String, Object>();
		try {
			VersionManager vm = session.getWorkspace().getVersionManager();
			Node versionNode = currentVersion.getFrozenNode();
			String versionNodePath = versionNode.getPath();
			String currNodePath = currNode.getPath();
			log.debug("get dependant data for path {} and version {} ",
					currNodePath, currentVersion);
			final VersionHistory vHistory = vm.getVersionHistory(currNodePath);
			Calendar versionCalendar = currentVersion.getCreated();
			Date versionDate = versionCalendar.getTime();
			List<String> versionRefs = new ArrayList<String>();
			List<String> mapDependents = new ArrayList<String>();
			// Sorting gives a stable label order regardless of the order the history returns them
			// in.
			String[] labels = vHistory.getVersionLabels(currentVersion);
			Arrays.sort(labels);

			// Arrays.asList gives a fixed-size list backed by the sorted array.
			List<String> versionLabels = Arrays.asList(labels);

			List<Node> siblings = null;
			try {
				// Any failure, not only a repository error, falls back to the provider with a null
				// filter.
				siblings = PostProcessVersion.getReferences(currentVersion,session.getNode(currNodePath));
			} catch (Exception e) {
				siblings = refProvider.getReferences(session, versionNode,
						currNode, null);
			}
			// Only .ditamap and .bookmap paths gather dependents, filtered to elements whose tag
			// name is in MAPDEPENDENTS_LIST. For other files "mapdependents" is an empty list.
			if (currNodePath.endsWith(".ditamap")
					|| currNodePath.endsWith(".bookmap")) {
				List<Node> mapdependents = refProvider.getReferences(session,
						versionNode,
						currNode,
							e -> XmlGlobals.MAPDEPENDENTS_LIST.contains(e.getTagName()));

				if(mapdependents != null) {
					for(Node dependent: mapdependents) {
						if(dependent.isNodeType("dam:Asset")) {
							mapDependents.add(dependent.getPath());
						}else {
							log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",dependent.getPath());
						}
					}
				}
			}

			if (siblings != null) {

				for (Node sibling : siblings) {
					// A path referenced twice is added once here, unlike the map-dependent list,
					// which keeps every match.
					if (sibling.isNodeType("dam:Asset") && !versionRefs.contains(sibling.getPath())) {
						versionRefs.add(sibling.getPath());
					}else if (!sibling.isNodeType("dam:Asset")) {
						log.warn("NOT CONSIDERING IT AS REFERENCE SINCE IT IS NOT AN DAM:ASSET : {} ",sibling.getPath());
					} 
				}
			}

			log.debug("for path {} references are [{}]  & mapdependants are [{}]  ",
					currNodePath,StringUtils.join(versionRefs, ","),StringUtils.join(mapDependents, ","));
			log.debug("path and date {} {} ", versionNodePath,
					versionDate.getTime());
			version.put("path", versionNodePath);
			// "date" holds epoch milliseconds as a long from Date.getTime, not a Date object.
			version.put("date", versionDate.getTime());
			version.put("refs", versionRefs);
			version.put("labels", versionLabels);
			version.put("mapdependents", mapDependents);

		} catch (Exception ex) {
			log.warn("Error: in fetching version data ", ex);
		}
		return version;
	}
}
