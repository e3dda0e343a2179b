package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.ditacore.jsonadapters.ReferenceAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class updates the local dependents of a topic based on the parser's json. We can have 4 types of references :
 * 		1. Image : href
 * 		2. Xref : href
 * 		3. Conref : conref
 * 		4. Object : data
 * 
 * Every entry with a keyref or href is stored in its local property. Conrefs and hrefs that are not valid AEM URIs
 * are not added to "fmDependents".
 *
 */
public class TopicDependentsUpdater {

	protected static final Logger LOG = LoggerFactory.getLogger(TopicDependentsUpdater.class);

	protected static final GsonBuilder BUILDER = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	protected static final Gson GSON = BUILDER
			.registerTypeAdapter(com.adobe.fmdita.ditacore.Reference.class, new ReferenceAdapter()).create();

	/**
	 * This method updates local and global dependents of a node.
	 */
	public static void updateDependents(PostProcessPOJO ditaDocument, Session session) throws Exception {

		Node node = session.getNode(ditaDocument.docPath);

		Node jcrContentNode = node.getNode("jcr:content");

		// Clear the property before setting it again.
		jcrContentNode.setProperty("fmDependents", (Value) null);

		// Reset "fmDependents" to an empty list
		jcrContentNode.setProperty("fmDependents",
				new ArrayList<String>().toArray(new String[0]));

		// Update images dependents.
		updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.images, session,
				"fmditaImages", "keyref", "href");

		// Update xref dependents
		updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.xrefs, session,
				"fmditaXrefs", "keyref", "href");

		// Update conref dependents
		updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.crefs, session,
				"fmditaConrefs", "conkeyref", "conref");

		// Update object dependents
		updateLocalDependents(ditaDocument.docPath, jcrContentNode, ditaDocument.objects, session,
				"fmditaObjects", "keyref", "data");

		// Add ids to jcrContentNode
		jcrContentNode.setProperty("fmditaIds", StringUtils.join(ditaDocument.ids, ","));
	}

	/**
	 * This method updates local property(fmditaImages, fmditaXrefs,fmditaConrefs and
	 * fmditaObjects) and fmDependents attribute of a topic.
	 * 
	 */
	protected static void updateLocalDependents(String docPath, Node docNode, JSONArray arr, Session session,
			String localDepsProperty, String keyRefAttr, String hrefAttr) throws Exception {

		// Entries are stored as "keyref,filepath". Either part may be empty, but never both.
		List<String> localDepsList = new ArrayList<String>();

		// Full list of dependents, starting from the existing fmDependents.
		ArrayList<String> fullDepsList = new ArrayList<String>();
		// Each call starts from the fmDependents already written, so the four calls in
		// updateDependents add to each other's results. The reset there must come first.
		String[] existingDeps = XUtils.getStringsProperty(docNode, "fmDependents");
		fullDepsList.addAll(Arrays.asList(existingDeps));
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			String keyref = obj.optString(keyRefAttr);
			String href = obj.optString(hrefAttr);
			// Skip entries with neither keyref nor href.
			if (keyref.length() == 0 && href.length() == 0) {
				continue;
			}

			String filepath = "";
			String relPath = "";
			if (href.length() != 0) {
				filepath = href;
				/*
				 * Conrefs and hrefs that are not valid AEM URIs are stored as they are and
				 * not added to fmDependents.
				 * 
				 * We can have hrefs like :
				 * 
				 * 1. /content/dam/flowers.ditamap
				 * 
				 * 2. flowers.ditamap#root
				 * 
				 * 3. http://www.msn.com
				 * 
				 * 4. Relative topicref : topic/rose-banner.dita
				 * 
				 */

				if (localDepsProperty.equals("fmditaConrefs")||!PathUtils.checkIfValidAEMURI(href,docPath)) {
					// A null relPath keeps the entry in the local property only. Conrefs are
					// always kept out of fmDependents, whatever their href.
					relPath = null;
				} else {
					href = PathUtils.getNonEmptyURLWithoutBookmark(href, docPath);
					filepath = href;
					if (!PathUtils.isAbsolutePath(href) && !PathUtils.isAbsoluteURL(href)) {
						// A relative href is resolved against the document, then stored relative
						// to the document's parent folder. For example, a document at
						// /content/dam/a/t.dita with href ../b/x.dita gives ../b/x.dita.
						filepath = PathUtils.getAbsolutePath(docPath, href);
					}
					String basePath = PathUtils.getNodeParentPath(docPath);
					relPath = PathUtils.getRelativePath(basePath, filepath);
					relPath = FilenameUtils.separatorsToUnix(relPath);
				}
			}

			localDepsList.add(keyref + "," + filepath);
			// Duplicates are skipped, so a dependent appears in fmDependents only once across all
			// four reference types.
			if (relPath != null && !fullDepsList.contains(relPath)) {
				fullDepsList.add(relPath);
			}
		}

		// Update dependent properties
		docNode.setProperty(localDepsProperty, (Value) null);
		// This replaces the whole local property, so entries from an earlier parse are dropped.
		docNode.setProperty(localDepsProperty,
				localDepsList.toArray(new String[0]));
		
		// Update property fmDependents of topic
		docNode.setProperty("fmDependents",
				(Value) null);
		docNode.setProperty("fmDependents",
				fullDepsList.toArray(new String[0]));


	}

}
