/*
 * Finds the DITA root map that governs an asset by scanning the project nodes under
 * /var/dxml/keyspace. Each project lists its asset folders in a space-separated assets property.
 * getMapFiles reports, for each project, the map of the first folder that contains the given path,
 * using compareAssetFolders as a segment-by-segment prefix test. getRootmap then returns the first
 * reported map path that exists in the repository.
 */
package com.adobe.fmdita.keyspaceutils;

import com.adobe.fmdita.common.MiscUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeySpaceUtils {

	protected static Logger logger = LoggerFactory.getLogger(KeySpaceUtils.class);

	// This function returns map files present under /var/dxml/keyspace
	public static JsonArray getMapFiles(String filePath, Session session) throws RepositoryException {
		JsonArray res = new JsonArray();
		NodeIterator projects = session.getNode("/var/dxml/keyspace").getNodes();
		while (projects.hasNext()) {
			Node project = projects.nextNode();
			String assetFolders = "";
			if (project.hasProperty("assets")) {
				assetFolders = project.getProperty("assets").getString();
			}
			// A project without an assets property is treated like one with an empty list and is
			// skipped.
			if (assetFolders.isEmpty()) {
				continue; // continue if no assets present;
			}
			String[] assets = MiscUtils.split(assetFolders, " ");
			for (String assetFolder : assets) {
				if (KeySpaceUtils.compareAssetFolders(assetFolder, filePath)) {
					JsonObject projectNameMapFile = new JsonObject();
					String projectDitaMapFile = null;
					try {
						projectDitaMapFile = project.hasProperty("mapfile") ? project.getProperty("mapfile").getString() : "";
						// Keeps the part after the last slash, so /content/dam/p/main.ditamap
						// gives main.ditamap; with no slash, lastIndexOf is -1 and the whole value
						// is kept.
						String mapFileName = StringUtils.isNotBlank(projectDitaMapFile) ? projectDitaMapFile.substring(projectDitaMapFile.lastIndexOf("/") + 1) : "";
						projectNameMapFile.addProperty("mapfile", mapFileName);
						projectNameMapFile.addProperty("projectName", project.getName());
						projectNameMapFile.addProperty("mapFullPath", projectDitaMapFile);
					} catch (RepositoryException e) {
						logger.debug("unable to add property  to project : ", e);
						// This continue moves on to the project's next asset folder, not to the
						// next project.
						continue;
					}
					res.add(projectNameMapFile);
					// One match is enough , we can stop looking
					break;
				}
			}
		}
		return res;

	}

	/**
	 * 
	 * @param parentFolder
	 * @param childFolder
	 * 
	 * @return true if childFolder lies within parentFolder else false
	 */
	public static boolean compareAssetFolders(String parentFolder, String childFolder) {
		String[] parentNodes = MiscUtils.split(parentFolder, "/");
		String[] childNodes = MiscUtils.split(childFolder, "/");
		if (parentNodes.length > childNodes.length) {
			return false;
		}
		// Compares whole segments, so /content/dam/ab does not contain /content/dam/a/x even
		// though the strings share a prefix; two equal paths count as contained.
		for (int i = 0; i < parentNodes.length; i++) {
			if (!parentNodes[i].equals(childNodes[i])) {
				return false;
			}
		}
		return true;

	}

	public static String getRootmap(String filePath, Session session) {
		try {
			JsonArray mapFiles = getMapFiles(filePath, session);
			for (int i = 0; i < mapFiles.size(); i++) {
				JsonObject ob = mapFiles.get(i).getAsJsonObject();
				String mapPath = ob.get("mapFullPath").getAsString();
				try {
					if (session.itemExists(mapPath)) {
						return mapPath;
					}
				} catch (Exception e) {
					logger.debug(" Path {} doesn't exist", mapPath, e);
					logger.info("Path {} doesn't exist {}", mapPath, e.getMessage());
				}
			}
		} catch (Exception e) {
			// An error during the scan, such as a missing keyspace node, ends the search with
			// null; the per-path errors above only skip that one map.
			logger.debug(" Root map not found for file {}", filePath, e);
			logger.warn(" Root map not found for file {} {}", filePath, e.getMessage());
			return null;
		}

		return null;
	}

}
