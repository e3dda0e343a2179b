/*
 * Finds text in the text nodes of DITA files in the repository and replaces it, either in one file
 * or across every file a Finder reports under a path. replaceAll pages through Finder results by
 * offset and passes each hit that is not ignored to replaceAllInFile. That method locks the file
 * through version control, rewrites the matching text, stores the serialized XML in the original
 * rendition and can create a revision. Changes stay pending in the JCR session until replaceAll
 * saves after each batch and at the end. A caller of replaceAllInFile alone must save the session
 * itself. Results map each file path to an empty string on success or an error message.
 */
package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Finds and replaces text inside a DITA document
 */
@Component(metatype = false, immediate = true)
@Service(Replacer.class)
public class Replacer {
	private final Logger LOG = LoggerFactory.getLogger(this.getClass());
	/**
	 * Body of a regex character class used by getExactMatchString. Whitespace and common
	 * punctuation such as commas, brackets, quotes, hyphen, dot, slash, plus and asterisk count as
	 * token separators.
	 */
	private final String tokenizerChars = "\\s,$%@\\(\\)\\[\\]\\{\\}\\,\\-\\./\"';\\+\\*";

	/**
	 * Set by the component runtime through bindFinder and unbindFinder. While it is unbound,
	 * finder.find in replaceAll throws a NullPointerException.
	 */
	@Reference
	private Finder finder;

	/**
	 * Compares path against each entry as a whole string, ignoring case, so an ignored folder does
	 * not exclude the files beneath it. A null array ignores nothing, and an entry that is not a
	 * string is logged and skipped.
	 */
	private boolean isIgnored(String path, JSONArray ignoredPaths) {
		if (ignoredPaths != null) {
			for (int i = 0; i < ignoredPaths.length(); i++) {
				try {
					String iPath = ignoredPaths.getString(i);
					if (!iPath.equalsIgnoreCase(path))
						continue;
					return true;
				} catch (JSONException e) {
					LOG.error("Could not get ignored Path dule to", e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Returns a map from each replaced file path to its replaceAllInFile result. Ignored paths
	 * never appear in it.
	 */
	public Map<String, String> replaceAll(Session session, String path, String findText, String replaceText,
			Map<String, String> opts, ResourceResolver resolver, FinderType finderType) {
		Integer offset = 0;
		long totalCount = 0;
		String strIgnoredPaths = opts.get("ignoredpaths");
		String strBatchSize = opts.get("batch");
		String strWaitTime = opts.get("wait");
		String exact = opts.get("exact");
		// By default the session is saved every 500 Finder pages, with a 2000 ms sleep after each
		// save. A non-numeric value throws NumberFormatException out of this method.
		Integer batchSize = strBatchSize != null ? Integer.parseInt(strBatchSize) : 500;
		Integer waitTime = strWaitTime != null ? Integer.parseInt(strWaitTime) : 2000;
		JSONArray ignoredPaths = null;
		// A malformed JSON list is logged and treated as no ignored paths.
		if (strIgnoredPaths != null) {
			try {
				ignoredPaths = new JSONArray(strIgnoredPaths);
			} catch (JSONException e) {
				LOG.error("Could not get ignored Paths dule to", e.getMessage());
			}
		}

		int counter = 0;
		Map<String, String> resultsReplace = new HashMap<String, String>();
		// Holds paths changed since the last successful save, so files whose changes were lost can
		// be reported if the final save fails.
		Set<String> unsaved = new HashSet<String>();
		// The do-while makes at least one Finder call even when there are no hits. The offset then
		// advances by the Finder's nextOffset until it reaches the reported totalCount.
		do {
			FindResults results = finder.find(session, path, findText, offset, exact, finderType);
			for (FindResult findResult : results.hits) {
				if (!isIgnored(findResult.path, ignoredPaths)) {
					resultsReplace.put(findResult.path,
							replaceAllInFile(session, findResult.path, findText, replaceText, opts, resolver));
					unsaved.add(findResult.path);
				}
			}
			offset = results.nextOffset;
			// counter counts Finder pages, not files, so batchSize is measured in pages.
			counter++;
			// After each batch, save the session and pause before continuing
			if (counter >= batchSize) {
				try {
					session.save();
					// A failed batch save skips this clear, so the final save can still report
					// those paths.
					unsaved.clear();
				} catch (RepositoryException e) {
					LOG.error("Could not save replaced file dule to", e);
				}
				counter = 0;
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					LOG.info("wait tilmer was interrupted due to", e.getMessage());
				}
			}
			// totalCount is refreshed on every page, so the loop ends against the latest count the
			// Finder reports.
			totalCount = results.totalCount;
		} while (offset < totalCount);
		try {
			session.save();
		} catch (RepositoryException e) {
			LOG.error("Could not save replaced file dule to", e);
			// Only paths that had succeeded get the save error. Paths that already hold an error
			// message keep it.
			for (String p : unsaved) {
				if ("".equals(resultsReplace.get(p)))
					resultsReplace.put(p, "Could not save file '" + p + "'. " + e.getMessage());
			}
		}
		return resultsReplace;
	}

	/**
	 * Asks VersionControlManager to lock this one file. Returns an empty string when the status is
	 * success, otherwise the error text it reported. Exceptions from the lock call propagate to
	 * the catch in replaceAllInFile.
	 */
	protected String checkVersionControl(Session session, String path) throws Exception {
		VersionControlManager vm = new VersionControlManager();
		String[] files;
		files = new String[] { path };
		JSONObject result = vm.lockFile(session, files, false);
		JSONObject lockStatus = (JSONObject) result.get(path);
		String status = lockStatus.getString("status");
		if ("success".equalsIgnoreCase(status))
			return "";
		return lockStatus.getString("error");
	}

	/**
	 * Finds and replaces text in a file
	 *
	 * @param session    user session
	 * @param path       file path
	 * @param findText   text to find
	 * @param replaceText text to replace
	 * @param opts       optional parameters
	 * @return empty if replaced successfully, error message otherwise
	 */
	public String replaceAllInFile(Session session, String path, String findText, String replaceText,
			Map<String, String> opts, ResourceResolver resolver) {
		// Error is not an Exception, so this escapes the catch below and also escapes replaceAll's
		// result map.
		if (!isDitaFile(path))
			throw new Error("Invalid DITA File");

		try {
			String ignoreCase = opts.get("ignorecase");
			String createVersion = opts.get("createversion");
			String exact = opts.get("exact");
			// The lock check comes first, so a file that cannot be locked is never read or
			// changed.
			String strVCResult = checkVersionControl(session, path);
			if (!strVCResult.isEmpty()) {
				return "Could not write to file '" + path + "'. " + strVCResult;
			}
			String strResult = replaceInDitaDoc(session, path, findText, replaceText, ignoreCase, exact);
			if (!"".equalsIgnoreCase(strResult))
				return strResult;

			// A version is created only after the replacement returned an empty, successful
			// result. An empty string from createVersion also means success.
			if ("true".equalsIgnoreCase(createVersion)) {
				String versionComments = "";
				if (opts.containsKey("versioncomment"))
					versionComments = opts.get("versioncomment");
				strResult = createVersion(session, path, versionComments, resolver);
			}
			return strResult;
		} catch (Exception e) {
			LOG.error("Unable to replace {} with {} in {}", findText, replaceText, path);
			return e.getMessage();
		}
	}

	/**
	 * Creates an unlabelled revision of the asset. Returns an empty string, or the exception
	 * message on any failure.
	 */
	protected String createVersion(Session session, String path, String comment, ResourceResolver resolver) {
		Resource res = resolver.getResource(path);
		/* Revision label */
		
		try {
			String label = "";
			LockManager lockManager=session.getWorkspace().getLockManager();
			Asset asset = res.adaptTo(Asset.class);
			Revision revision;
			// A locked file is unlocked for the revision, then locked again as a deep, open-scoped
			// lock with a Long.MAX_VALUE timeout, owned by the session user.
			if(lockManager.isLocked(path)){
				lockManager.unlock(path);
				revision = asset.createRevision(label, comment);
				lockManager.lock(path, true, false, Long.MAX_VALUE, session.getUserID());
			}
			else
				revision = asset.createRevision(label, comment);
			Version ver=revision.getVersion();
			String verName = ver.getName();
			String addedlabel = revision.getLabel();
			// No label was requested, but if the revision still carries one containing the version
			// name, that label is removed from the version history.
			if(label.isEmpty() && addedlabel.contains(verName)) {
				VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
				versionHistory.removeVersionLabel(verName);
			}
			// Clears the fmdita-newfile marker from jcr:content once a version exists.
			if (session.getNode(path + "/" + "jcr:content").hasProperty("fmdita-newfile")) {
				session.getNode(path + "/" + "jcr:content").getProperty("fmdita-newfile").remove();
			}
			return "";
		
		} catch (Exception e) {
			LOG.error("Unable to create version for {}", path);
			return e.getMessage();
		}
}

	/**
	 * Pattern.quote wraps the text in \Q...\E, so regex metacharacters in the search text match
	 * literally.
	 */
	protected String escapeRegex(String str) {
		return Pattern.quote(str);
	}

	/*
	 * In case of exact match a match pattern must be either the start or the end of the string
	 * or surrounded by a character from the tokenizer char set 
	 */
	protected String getExactMatchString(String findText) {
		// For cat this yields \b\Qcat\E\b, which matches cat in "a cat." but not in "concat". For
		// -cat the leading \b is skipped because a hyphen is a tokenizer char.
		String regexString = escapeRegex(findText);

		String startRegex = "^[" + tokenizerChars + "]";
		Pattern pattern = Pattern.compile(startRegex);
		Matcher matcher = pattern.matcher(findText);
		if (!matcher.find()) {
			regexString = "\\b" + regexString;
		}

		String endRegex = "[" + tokenizerChars + "]$";
		pattern = Pattern.compile(endRegex);
		matcher = pattern.matcher(findText);
		if (!matcher.find()) {
			regexString = regexString + "\\b";
		}
		return regexString;
	}

	/**
	 * Rewrites every matching text node of the parsed document. It writes back only if some node
	 * changed, so unchanged files keep their data and modification properties. The write is not
	 * saved here.
	 */
	protected String replaceInDitaDoc(Session session, String path, String findText, String replaceText,
			String ignoreCase, String exact) {
		try {
			Node node = session.getNode(path);
			DitaDoc doc = new DitaDoc(node);
			Document document = doc.getDocument();
			DocumentTraversal traversal = (DocumentTraversal) document;
			Boolean replacedFile = false;
			String matchString = findText;
			// SHOW_TEXT visits only text nodes, so element names, attributes, comments and CDATA
			// sections are left alone.
			NodeIterator iterator = traversal.createNodeIterator(document, NodeFilter.SHOW_TEXT, null, true);
			for (org.w3c.dom.Node n = iterator.nextNode(); n != null; n = iterator.nextNode()) {
				String nodeText = n.getNodeValue();
				if (nodeText == null)
					continue;
				String regex;
				if ("true".equalsIgnoreCase(exact))
					regex = getExactMatchString(findText);
				else
					regex = escapeRegex(matchString);
				// (?i) makes the whole pattern case-insensitive.
				if ("true".equalsIgnoreCase(ignoreCase))
					regex = "(?i)" + regex;
				// quoteReplacement keeps any $ or backslash in replaceText literal instead of
				// treating it as a group reference.
				String newText = nodeText.replaceAll(regex, Matcher.quoteReplacement(replaceText));
				if (false == newText.equals(nodeText)) {
					n.setNodeValue(newText);
					replacedFile = true;
				}
			}
			if (replacedFile) {
				InputStream stream = doc.serialize();
				// The serialized document is read as UTF-8 and stored as a string.
				String strData = IOUtils.toString(stream, StandardCharsets.UTF_8);
				setData(strData, path, session);
			}
			// Also returns an empty string when nothing matched.
			return "";
		} catch (Exception e) {
			LOG.error("Unable to replace {} with {} in {}", findText, replaceText, path);
			return e.getMessage();
		}
	}

	/**
	 * Splices replaceText over findText at findIndex. For example, abcdef, 2, cd and X give abXef.
	 */
	protected String replaceText(String nodeText, Integer findIndex, String findText, String replaceText) {
		return nodeText.substring(0, findIndex) + replaceText
				+ nodeText.substring(findIndex + findText.length());
	}

	/**
	 * Writes to the original rendition's jcr:content node. A null data still updates the
	 * modification properties. The timestamp is stored as an ISO 8601 string with milliseconds and
	 * offset, not as a JCR date.
	 */
	protected void setData(String data, String path, Session session) throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		if (data != null) {
			session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:data", data);
		}
		session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModified",
				df.format(new Date()));
		session.getNode(path + "/jcr:content/renditions/original/jcr:content").setProperty("jcr:lastModifiedBy",
				session.getUserID());
	}

	protected Boolean isDitaFile(String path) {
		String[] validExtns = { "dita", "xml" };
		// The comparison ignores case, so Topic.DITA passes while a .ditamap does not.
		String extn = FilenameUtils.getExtension(path).toLowerCase();
		return Arrays.stream(validExtns).anyMatch(t -> extn.equals(t));
	}

	protected void bindFinder(Finder finder) {
		this.finder = finder;
	}

	protected void unbindFinder(Finder finder) {
		// Clears the reference only when the instance being unbound is the one held, so a
		// replacement bound first is not lost.
		if (this.finder == finder) {
			this.finder = null;
		}
	}
}
