/*
 * Describes one DITA-OT setup: buildFromNode loads its settings from a repository node,
 * serializeToNode writes them back, execute prepares the toolkit on disk and cleanUp undoes that.
 * execute either unzips the toolkit from the repository into a new folder or uses the zip path as
 * an existing folder, processes each custom catalog into a schema plugin folder, and links a group
 * catalog and, if asked, a system catalog into the toolkit's catalog-dita.xml files as nextCatalog
 * entries. Failures are appended to errors, not thrown, and a reference count runs cleanUp when
 * the last user lets go.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DitaOtContext {
	
	private static final String SYSCATALOG_ID = "syscatalog";
	private static final String GROUPCATALOG_ID = "groupcatalog";
	private static final String CATALOG_ATTRIBUTE = "catalog";
	private static final String NEXT_CATALOG_ELEMENT = "nextCatalog";
	private static final String SYSCATALOG_ID_XPATH = "//*[@id='" + SYSCATALOG_ID + "']";
	private static final String GROUPCATALOG_XPATH = "//*[@id='" + GROUPCATALOG_ID + "']";
	private static final String DITAOT_TEMPFOLDER_PREFIX = "ditaot-";
	private static final String DITA_OT_FOLDER = "DITA-OT";
	public long timeout;
	public String buildXML;
	public String[] envVars;
	public String antScript;
	public String pdfArgs;
	public String siteArgs;
	/**
	 * Folder holding the DITA-OT folder; null until execute or buildFromNode sets it, and set back
	 * to null by cleanUp.
	 */
	public String extractPath = null;
	/**
	 * Raw temp path as stored on the node; execute expands its variables into tempPath, falling
	 * back to a ditamaps folder under root when the result is empty.
	 */
	public String temppath;
	public String tempPath;
	public boolean overwrite;
	public String plugins;
	public String zip;
	public boolean syscatalog;
	public String[] catalogs;
	private String[] libs = null; 	
	/**
	 * buildFromNode replaces this with the stored text; every other method only appends to it.
	 */
	public String errors = "";

	private Integer hashCode;

	/**
	 * With overwrite on, the hash of all settings is computed once and cached, so later field
	 * changes do not alter it. With overwrite off and one or more catalogs it returns null;
	 * otherwise it recomputes on every call. Arrays.deepHashCode gives 0 for a null array.
	 */
	public Integer hash() {
		if (overwrite) {
			if (null == hashCode) {
				hashCode = Objects.hash(Arrays.deepHashCode(catalogs), Arrays.deepHashCode(libs), syscatalog, zip, overwrite, temppath, siteArgs,
					pdfArgs, antScript, Arrays.deepHashCode(envVars), buildXML, timeout);
			}
			return hashCode;
		} else {
			if (catalogs != null && catalogs.length > 0) {
				return null;
			} else {
				hashCode = Objects.hash(Arrays.deepHashCode(catalogs), Arrays.deepHashCode(libs), syscatalog, zip, overwrite, temppath, siteArgs,
						pdfArgs, antScript, Arrays.deepHashCode(envVars), buildXML, timeout);
				return hashCode;
			}
		}
	}

	/**
	 * -1 before execute, 1 after it. Example: execute then two addDependent calls give 3, and
	 * three removeDependent calls bring it to 0 and run cleanUp.
	 */
	public int dependencyCount = -1;
	public boolean isBuilt = false;
	public static final String CUSTOM_CATALOG_XPATH = "/catalog/" + NEXT_CATALOG_ELEMENT + "[1]";
	public static final String START_CATALOG_PATH ="plugins/org.dita.base/catalog-dita.xml";
	public static final String OLD_START_CATALOG_PATH = "catalog-dita.xml";
	public static final String FMDITA_SCHEMA_PLUGIN = "com.adobe.fmdita.schema";
	public static final String FMDITA_SYSTEM_PLUGIN = "com.adobe.fmdita.system";
	public static final String DITAMAP_TEMP_FOLDER_PREFIX = "ditamaps";


	/**
	 * Each property read with getProperty must exist or the JCR call throws; only libs, which
	 * defaults to an empty array, and extractPath, which otherwise keeps its current value, are
	 * optional.
	 */
	public void buildFromNode(Node node) throws Exception {
		this.timeout = node.getProperty("timeout").getLong();
		this.pdfArgs = node.getProperty("pdfArgs").getString();
		this.siteArgs = node.getProperty("siteArgs").getString();
		this.buildXML = node.getProperty("buildXML").getString();
		this.antScript = node.getProperty("antScript").getString();
		this.temppath = node.getProperty("temppath").getString();
		this.zip = node.getProperty("zip").getString();
		this.overwrite = node.getProperty("overwrite").getBoolean();
		this.syscatalog = node.getProperty("syscatalog").getBoolean();
		this.envVars = ProfileUtils.convertToArray(node.getProperty("envVars").getValues());
		this.catalogs = ProfileUtils.convertToArray(node.getProperty("catalogs").getValues());
		Property libProp = NodeUtils.getPropertyIfExists(node,"libs");
		this.libs = (null==libProp)?new String[0]: ProfileUtils.convertToArray(libProp.getValues());
		this.plugins = node.getProperty("plugins").getString();
		this.errors = node.getProperty("errors").getString();
		if (node.hasProperty("extractPath")) {
			this.extractPath = node.getProperty("extractPath").getString();
		}
	}

	/**
	 * Writes under a child named ditaot, created if absent, then saves the whole session; a null
	 * extractPath removes that property, so a later buildFromNode leaves it null.
	 */
	void serializeToNode(Node root) throws Exception {
		Node node = JcrUtils.getOrAddNode(root, "ditaot");
		node.setProperty("timeout", this.timeout);
		node.setProperty("pdfArgs", this.pdfArgs);
		node.setProperty("siteArgs", this.siteArgs);
		node.setProperty("buildXML", this.buildXML);
		node.setProperty("antScript", this.antScript);
		node.setProperty("temppath", this.temppath);
		node.setProperty("zip", this.zip);
		node.setProperty("overwrite", this.overwrite);
		node.setProperty("syscatalog", this.syscatalog);
		node.setProperty("envVars", this.envVars);
		node.setProperty("catalogs", this.catalogs);
		node.setProperty("libs",this.libs);
		node.setProperty("plugins", this.plugins);
		node.setProperty("extractPath", this.extractPath);
		node.setProperty("errors", this.errors);
		node.getSession().save();
	}
	
	public void cleanUp() {
		try {
			// The extracted copy was created for this context by execute, so the whole folder is
			// deleted.
			if (overwrite) {
				if (this.extractPath != null && this.extractPath.trim().length()>0)
				{
					ProfileUtils.cleanUp(this.extractPath);
					this.extractPath = null;
				}
			} else {
				// The provided toolkit is not deleted; only execute's changes are undone: the
				// id-tagged nextCatalog entries are removed from each catalog file and the two
				// plugin folders are deleted.
				String DITAOT_DIR = FilenameUtils.concat(this.extractPath, DITA_OT_FOLDER);
				for (String catalogPath : new String[] { START_CATALOG_PATH, OLD_START_CATALOG_PATH }) {
				File catalog_dita = new File(FilenameUtils.concat(DITAOT_DIR, catalogPath));
				if (catalog_dita.exists()) {
					Document document = ProfileUtils.parse(catalog_dita.toURI());
					XPath xPath = XPathFactory.newInstance().newXPath();
					String expression = GROUPCATALOG_XPATH;
					NodeList nodes = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							nodes.item(i).getParentNode().removeChild(nodes.item(i));
						}
					}
					expression = SYSCATALOG_ID_XPATH;
					nodes = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							nodes.item(i).getParentNode().removeChild(nodes.item(i));
						}
					}

					ProfileUtils.serializeDom(catalog_dita.toURI(), document);
					String PLUGINS_DIR = FilenameUtils.concat(DITAOT_DIR, plugins);
					String PLUGIN_FOLDER = FilenameUtils.concat(PLUGINS_DIR, FMDITA_SCHEMA_PLUGIN);
					File file = new File(PLUGIN_FOLDER);
					if (file.exists()) {
						ProfileUtils.cleanUp(PLUGIN_FOLDER);
					}

					PLUGIN_FOLDER = FilenameUtils.concat(PLUGINS_DIR, FMDITA_SYSTEM_PLUGIN);
					file = new File(PLUGIN_FOLDER);
					if (file.exists()) {
						ProfileUtils.cleanUp(PLUGIN_FOLDER);
					}
					// Cleared only when a catalog file was found; if neither exists, extractPath
					// keeps its value.
					this.extractPath = null;
				}
				}
			}
		} catch (Exception e) {
			this.errors += e;
		}
	}

	public void execute(String root, String profileId, Session session) {

		// Set before any work, so the context counts as built with one user even if a later step
		// fails.
		this.dependencyCount = 1;
		this.isBuilt = true;
		try {

			this.tempPath = ProfileUtils.expandVars(this.temppath);
			if (null == this.tempPath || this.tempPath.trim().length() == 0) {
				this.tempPath = FilenameUtils.concat(root, DITAMAP_TEMP_FOLDER_PREFIX);
			}

			if (this.overwrite) {
				// Extract the DITA-OT from the repository into a fresh folder
				String dirName = DITAOT_TEMPFOLDER_PREFIX + "-" + profileId;
				// Files.createDirectory fails if the folder already exists, so repeating execute
				// for the same profileId under the same root needs cleanUp first; that failure
				// skips every remaining step.
				this.extractPath = Files.createDirectory(Paths.get(root).resolve(dirName)).toString();
				extractDitaOT(session);

			} else {
				// Use provided DITA-OT
				this.extractPath = this.zip;

			}
			String DITAOT_DIR = FilenameUtils.concat(this.extractPath, DITA_OT_FOLDER);
			String PLUGINS_DIR = FilenameUtils.concat(DITAOT_DIR, plugins);
			// Both the current and the older catalog-dita.xml locations are tried; missing files
			// are skipped and a file that fails to parse is recorded in errors and dropped, so
			// later steps touch only parsed documents.
			List<Pair<Document, URI>> catalogDocs = Arrays.stream(new String[] { START_CATALOG_PATH, OLD_START_CATALOG_PATH })
					.map(catalog -> new File(FilenameUtils.concat(DITAOT_DIR, catalog))).filter(catalogFile -> catalogFile.exists())
					.map(catalogFile -> {
						Document document = null;
						try {
							document = ProfileUtils.parse(catalogFile.toURI());
						} catch (Exception e1) {
							this.errors += e1;
						}
						Pair<Document, URI> pair = new Pair<Document, URI>(document, catalogFile.toURI());
						return pair;
					}).filter(pair -> pair.getKey() != null).collect(Collectors.toList());

			File fmditaSchemaPlugin = null;
			// Each entry is a repository node path; one that fails to process is skipped with a
			// message.
			if (this.catalogs.length > 0) {
				fmditaSchemaPlugin = new File(FilenameUtils.concat(PLUGINS_DIR, FMDITA_SCHEMA_PLUGIN));
				fmditaSchemaPlugin.mkdirs();

				List<URI> catalogList = new ArrayList<URI>();

				for (String catalog : this.catalogs) {
					try {
						URI catalogURI = ProfileUtils.preProcessCatalog(session.getNode(catalog), fmditaSchemaPlugin.toURI());
						catalogList.add(catalogURI);
					} catch (Exception e) {
						this.errors += String.format("Failed to process catalog %s . Skipping it due to %s", catalog, e);
					}
				}

				// Every entry failed, so no group catalog is linked, though the documents are
				// still written back below.
				if (catalogList.isEmpty() == true) {
					this.errors += "No valid catalog entry found for integration";
				} else
				{
					URI group_catalog = ProfileUtils.generateGroupCatalog(catalogList .toArray(new URI[catalogList.size()]), fmditaSchemaPlugin.toURI());
					catalogDocs.forEach(pair -> {
						Element el = pair.getKey().createElement(NEXT_CATALOG_ELEMENT);
						el.setAttribute(CATALOG_ATTRIBUTE, group_catalog.toString());
						el.setAttribute("id", GROUPCATALOG_ID);
						try {
							// Placed before the first existing nextCatalog so the group catalog is
							// tried ahead of the toolkit's own chained catalogs; a failed insert
							// is recorded and the other documents still get the entry.
							pair.getKey().getDocumentElement().insertBefore(el, getElementPosition(pair.getKey(), CUSTOM_CATALOG_XPATH));
						} catch (Exception e1) {
							this.errors += e1;
						}
					});
				}
			}

			// Runs only when custom catalogs were processed, because it lists every file under the
			// schema plugin folder recursively and so must follow the catalog steps above.
			if (syscatalog && fmditaSchemaPlugin != null) {
				try {
					File fmditaSystemPlugin = new File(FilenameUtils.concat(PLUGINS_DIR, FMDITA_SYSTEM_PLUGIN));
					fmditaSystemPlugin.mkdirs();

					URI system_catalog = ProfileUtils.generateSystemCatalog(FileUtils.listFiles(fmditaSchemaPlugin, null, true),
							fmditaSystemPlugin.toURI());

					catalogDocs.forEach(pair -> {

						Element el = pair.getKey().createElement(NEXT_CATALOG_ELEMENT);
						el.setAttribute(CATALOG_ATTRIBUTE, system_catalog.toString());
						el.setAttribute("id", SYSCATALOG_ID);
						// Same position as getElementPosition's fallback: before the document
						// element's second child.
						pair.getKey().getDocumentElement().insertBefore(el,
								pair.getKey().getDocumentElement().getFirstChild().getNextSibling());
					});
				} catch (Exception e) {
					this.errors += "Unable to generate system catalog due to " + e;
				}
			}

			if (syscatalog || this.catalogs.length > 0) {
				catalogDocs.forEach(pair -> {
					try {
						ProfileUtils.serializeDom(pair.getValue(), pair.getKey());
					} catch (Exception e1) {
						this.errors += e1;
					}
				});
			}

		} catch (Exception e) {
			// A failure not caught above, including one from extraction, ends execute here and is
			// recorded.
			this.errors += e;
		}
	}

	/**
	 * Returns the node matched by xpath, or else the document element's second child; insertBefore
	 * with a null reference appends, so a root with one child gets the entry at the end, while a
	 * root with no children throws.
	 */
	private org.w3c.dom.Node getElementPosition(Document document, String xpath) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		org.w3c.dom.Node node = (org.w3c.dom.Node) xPath.compile(xpath).evaluate(document, XPathConstants.NODE);
		if (node == null) {
			node = document.getDocumentElement().getFirstChild().getNextSibling();
		}
		return node;
	}

	public void addDependent(Profile profile) {
		this.dependencyCount++;
		profile.ditaot = this;
	}

	void removeDependent() {

		this.dependencyCount--;
		// Only exactly zero triggers cleanup; a count never set by execute goes from -1 downward
		// and never does.
		if (this.dependencyCount == 0) {
			this.cleanUp();
		}

	}

	/**
	 * Expands environment variables and system properties in extractPath, replaces any folder
	 * already there, and unzips the jcr:data binary of the zip node's content child into it; every
	 * failure is rethrown with the folder path in the message.
	 */
	private void extractDitaOT(Session session) throws Exception {
		String ditaOTZipRepoPath = this.zip;
		String diskDitaOTDirectory = this.extractPath;

		diskDitaOTDirectory = PathUtils.expandEnvironmentVars(diskDitaOTDirectory, null);
		diskDitaOTDirectory = PathUtils.expandSystemProperties(diskDitaOTDirectory);
		try {
			File tempObj = new java.io.File(diskDitaOTDirectory);
			if (tempObj.exists()) {
				FileUtils.deleteDirectory(tempObj);
			}
			tempObj.mkdirs();
			Node node = session.getNode(NodeUrlUtil.appendJCRContent(ditaOTZipRepoPath));
			try (final InputStream input = node.getProperty("jcr:data").getBinary().getStream()) {
				MiscUtils.unZip(input, diskDitaOTDirectory);
			}

		} catch (Exception e) {
			throw new Exception(String.format("Failed to extract DITA-OT from %s due to %s", diskDitaOTDirectory, e));
		}
	}

	public String[] getLibs() {
		return libs;
	}

	public void setLibs(String[] libs) {
		this.libs = libs;
	}
}
