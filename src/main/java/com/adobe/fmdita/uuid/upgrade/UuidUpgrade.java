/*
 * Upgrades every DAM asset under a root folder so that it carries a uuid, and rewrites its working
 * copy, its versions, its baselines and the shared review data to point at assets by uuid. execute
 * runs setUp, queries all dam:Asset descendants and hands each to process, then runs
 * processReviews if requested, and always finishes with deinit. For an asset with supported
 * versions, process first copies each version out while building a VHNode tree. It then deletes
 * the version history and replays the tree: each version is copied back, post-processed and
 * checked in. After that it restores the base version and the working copy. Every message goes
 * through say, which writes to the PrintWriter and to a buffer that is persisted into a log file
 * node. An error-level message also marks the current path as having errors. The per-asset result
 * is stored in fmUpgradeStatus, so a rerun can skip assets already at or above processLevel.
 */
package com.adobe.fmdita.uuid.upgrade;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.PostProcess;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.postprocess.version.PostProcessVersionUUIDUpgrade;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.day.cq.commons.jcr.JcrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.tika.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidUpgrade {

	/**
	 * Written to each asset's jcr:content. 2 means upgraded cleanly, 1 upgraded with errors, 0
	 * failed but rolled back or with nothing to roll back, and -1 failed with a rollback that also
	 * failed. checkIfIProcessed compares it with processLevel.
	 */
	private static final String FM_UPGRADE_STATUS = "fmUpgradeStatus";
	
	/**
	 * Static and assigned only in setBuildVars, so every instance sees the values of the latest
	 * setUp. They stay null until then, and also when the build string matches no case.
	 */
	protected static String REVIEWS_DATA_PATH;
	protected static String REVIEWS_PATHS_PATH;
	protected static String REVIEWS_PATH;
	public static final String VAR_DXML = "/content";

	private static final String TEMP_FOLDER = "versions";
	private static final String REVIEW_BACKUP_NODE = "reviews_backup";
	private static final String BACKUP_FOLDER = "backup";
	private static final String UPGRADE_BACKUP_FOLDER = "uuid-upgrade";
	private static final String LOGS_FOLDER = "logs";

	/**
	 * The four stores resolve under /content/uuid-upgrade. TEMP_STORE holds per-version copies
	 * prepared for post-processing, and BACKUP_STORE holds untouched copies used for rollback.
	 * Both are emptied by cleanUp after each asset.
	 */
	private static final String TEMP_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, TEMP_FOLDER);
	private static final String BACKUP_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, BACKUP_FOLDER);
	/**
	 * Copied once. setUp copies only when this node is absent, so later runs keep the first backup
	 * of the review tree.
	 */
	private static final String REVIEW_BACKUP = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, REVIEW_BACKUP_NODE);
	private static final String LOGS_STORE = String.format("%s/%s/%s", VAR_DXML, UPGRADE_BACKUP_FOLDER, LOGS_FOLDER);
	/**
	 * Path of the nt:file created for this run. Its jcr:data is overwritten with the whole of
	 * logWriter on each update.
	 */
	private String logFile;


	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private final boolean doReviews;
	private final boolean doBaselines;
	/**
	 * Assets whose fmUpgradeStatus is at least this value are skipped. With 2, only clean upgrades
	 * are skipped and statuses 1, 0 and -1 are redone. With 1, both 1 and 2 are skipped.
	 */
	private final long processLevel;
	/**
	 * When true, versions of assets that FileUtils.isDitaAsset rejects are not rebuilt, and only
	 * their working copy is post-processed.
	 */
	private final boolean ignoreImageVersions;
	/**
	 * Chooses the repository layout in setBuildVars: "3.8" and "3.8.5" use /content paths, "4.0"
	 * uses /var/dxml paths.
	 */
	private final String starlingBuild;
	private final PrintWriter writer;
	private String rootFolder;
	private Session session;
	private ResourceResolver resolver;
	/**
	 * Path to uuid pairs filled by addUuidIfNotPresent and getUuid. The first uuid recorded for a
	 * path is kept.
	 */
	private final HashMap<String,String> pathUuidMapping;

	/**
	 * Outcome sets read by printSummary. say at error level adds currentPath to passedWithErrors.
	 * A failure in process moves the path from passedWithErrors to failed.
	 */
	private final HashSet<String> passed;
	private final HashSet<String> failed;
	private final HashSet<String> passedWithErrors;

	/**
	 * Asset that error-level messages are charged to. execute resets it to null after the asset
	 * loop, so errors during review processing mark no asset.
	 */
	private String currentPath;
	/**
	 * Accumulates every printed message separated by blank lines. updateLogFile stores the entire
	 * buffer each time, replacing earlier log content.
	 */
	private StringBuffer logWriter;

	/**
	 * Only stores its arguments and adapts the resolver to a Session. Nothing touches the
	 * repository until execute.
	 */
	public UuidUpgrade(String path, boolean doReviews, boolean doBaselines, String starlingBuild, long processLevel, boolean ignoreImageVersions,
			ResourceResolver resolver,
			PrintWriter writer) {
		this.rootFolder = path;
		this.resolver = resolver;
		this.session = resolver.adaptTo(Session.class);
		this.processLevel = processLevel;
		this.starlingBuild = starlingBuild;
		this.doReviews = doReviews;
		this.doBaselines = doBaselines;
		this.writer = writer;
		this.passed = new HashSet<>();
		this.failed = new HashSet<>();
		this.passedWithErrors = new HashSet<>();
		this.pathUuidMapping = new HashMap<>();
		this.ignoreImageVersions = ignoreImageVersions;

	}
	
	/**
	 * Removes temp and backup stores left over from an earlier run, sets the build paths,
	 * recreates the folder layout and the log file, saves, and then backs up reviews. setBuildVars
	 * must run before the review copy because REVIEWS_PATH is assigned there.
	 * PostProcess.overrideProcessing stays false until deinit sets it back to true.
	 */
	private void setUp() throws RepositoryException, UnsupportedEncodingException{
		if(session.nodeExists(TEMP_STORE)) {
			session.getNode(TEMP_STORE).remove();
		}
		if(session.nodeExists(BACKUP_STORE)) {
			session.getNode(BACKUP_STORE).remove();
		}
		setBuildVars();
		Node uuidUpgradeNode = JcrUtils.getOrAddNode(session.getNode(VAR_DXML), UPGRADE_BACKUP_FOLDER,"sling:Folder");
		JcrUtils.getOrAddNode(uuidUpgradeNode, TEMP_FOLDER, "sling:Folder");
		JcrUtils.getOrAddNode(uuidUpgradeNode, BACKUP_FOLDER, "sling:Folder");
		JcrUtils.getOrAddNode(uuidUpgradeNode,LOGS_FOLDER,"sling:Folder");
		setUpLogFile();
		session.save();
		if(doReviews && !session.nodeExists(REVIEW_BACKUP)) {
			// Workspace.copy acts on persisted content, so the session.save above must come first
			// to make the uuid-upgrade folder exist as the copy's parent.
			session.getWorkspace().copy(REVIEWS_PATH,REVIEW_BACKUP);
		}
		PostProcess.overrideProcessing = false;

	}

	/**
	 * Names the log node from the current time in yyyyMMdd_HHmmss form, under the logs folder, as
	 * an nt:file with an nt:resource child. It then writes the still-empty buffer so that jcr:data
	 * exists from the start.
	 */
	private void setUpLogFile() throws RepositoryException, UnsupportedEncodingException {
		logWriter = new StringBuffer();
		String logs_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		Node logs_folder_node = session.getNode(LOGS_STORE);
		Node fileNode = logs_folder_node.addNode(logs_name,"nt:file");
		logFile = fileNode.getPath();
		fileNode.addNode("jcr:content","nt:resource");
		updateLogFile();
	}

	/**
	 * Any build value other than the listed ones matches no case, and leaves the static paths as
	 * they were.
	 */
	private void setBuildVars() {
		switch (starlingBuild) {
		case "3.8":
		case "3.8.5":{
			REVIEWS_DATA_PATH = "/content/fmdita/reviews/data";;
			REVIEWS_PATHS_PATH = "/content/fmdita/reviews/paths";
			REVIEWS_PATH = "/content/fmdita/reviews";
			PostProcessVersionUUIDUpgrade.VERSION_REFERENCES_PATH = "/content/fmdita/versionreferences";
			break;
		}
		case "4.0":{
			REVIEWS_DATA_PATH = "/var/dxml/reviews/data";;
			REVIEWS_PATHS_PATH = "/var/dxml/reviews/paths";
			REVIEWS_PATH = "/var/dxml/reviews";
			PostProcessVersionUUIDUpgrade.VERSION_REFERENCES_PATH = "/var/dxml/versionreferences";
			break;
		}
		}
	}

	/**
	 * Called from execute's finally block, so the summary is printed and the log persisted even
	 * when setUp, the query or the review step throws.
	 */
	private void deinit(){
		printSummary();
		PostProcess.overrideProcessing = true;
		updateLogFile();
	}

	/**
	 * Turns the whole buffer into a stream and stores it as a binary. The session.save here also
	 * persists any other pending change in the session. Repository errors are only logged and
	 * never reach the caller.
	 */
	private void updateLogFile() {
		InputStream inputStream = IOUtils.toInputStream(logWriter);
		try {
			try {
				Node resNode = session.getNode(logFile).getNode("jcr:content");
				Binary binary = session.getValueFactory().createBinary(inputStream);
				resNode.setProperty("jcr:data", binary);
				session.save();
			} catch (RepositoryException e) {
				log.error("Error in updating log file", e);
			}
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error("Error in updating log file", e);
			}
		}
	}

	/**
	 * Entry point. Exceptions from setUp, the query, a process call or processReviews end the run
	 * with an error message. Any assets not yet reached are left untouched.
	 */
	public void execute()
	{
		try {
			setUp();
			say(String.format("Root folder %s Baselines %s Reviews %s Build %s ProcessLevel %s IgnoreImageVersion %s", rootFolder,doBaselines, doReviews,starlingBuild, processLevel, ignoreImageVersions),null,1);
			// The root sits in the bracketed path of ISDESCENDANTNODE, so only assets strictly
			// below it are matched, never the root node itself.
			String q = String.format("SELECT * FROM [dam:Asset] AS s WHERE ISDESCENDANTNODE([%s])",rootFolder);
			QueryManager qm = session.getWorkspace().getQueryManager();
			Query query = qm.createQuery(q,"JCR-SQL2");
			QueryResult res = query.execute();
			NodeIterator nodes = res.getNodes();
			while(nodes.hasNext()){
				Node node = nodes.nextNode();
				process(node);
			}
			currentPath = null;
			if(doReviews)
				processReviews();
		} catch (Exception e) {
			say("Error during execution",e,2);
		} finally {
			deinit();
		}
	}
	private void printSummary()
	{
		// Level -1 prints the text without a prefix and flags nothing.
		say("\n\n",null,-1);
		say(String.format("List of files upgrade with errors"),null,1);
		passedWithErrors.stream().forEach(e -> say(e,null,1));
		say("\n\n",null,-1);
		say(String.format("List of files failed"),null,1);
		failed.stream().forEach(e -> say(e,null,1));
		say("\n\n",null,-1);
		say(String.format("No. of files upgraded successfully %s", passed.size()),null,1);
		say(String.format("No. of files upgraded with errors %s",passedWithErrors.size()),null,1);
		say(String.format("No. of files failed to upgrade %s",failed.size()),null,1);
		say("\n\n",null,-1);
		say("DONE",null,1);
	}

	/**
	 * Adds the versionable mixin before reading the uuid. When no uuid exists, it checks the node
	 * out and runs a two-link chain, generation then save. It then rereads the uuid from the node.
	 * Only uuids generated here enter pathUuidMapping; an existing uuid is returned unchanged.
	 */
	private String addUuidIfNotPresent(Node node) throws Exception{
		ImportServletUtils.getInstance().addVersionableMixin(node,session);
		VersionManager vm = node.getSession().getWorkspace().getVersionManager();
		String path = node.getPath();
		String uuid = UuidUtils.getUUIDFromNode(node);
		if(uuid == null) {
			say(String.format("No uuid found"),null,0);
			if(!vm.isCheckedOut(path))
				vm.checkout(path);
			CORPostProcessPOJO pojo = new CORPostProcessPOJO(0,path,null,resolver.adaptTo(Session.class),resolver, null);
			COR<CORPostProcessPOJO> start = new CORUuidGeneration();
			start.setNextCOR(new CORSave());
			CORChain chain = new CORChain(pojo,start);
			chain.execute();
			uuid = UuidUtils.getUUIDFromNode(node);
			if(!pathUuidMapping.containsKey(path))
				pathUuidMapping.put(path,uuid);
			say(String.format("Adding uuid %s = %s",node.getPath(),uuid),null,1);
		}	
		else {
			say(String.format("Uuid found %s",uuid),null,0);
		}
		return uuid;
	}
	/**
	 * Accepts only names starting with "1" plus jcr:rootVersion. For example "1.0" and "1.12"
	 * pass, while "2.0" returns false on the spot. That error message also marks the current asset
	 * as passed with errors.
	 */
	private boolean checkVersionHierarchyForUnsupportedVersions(VersionHistory vh) throws RepositoryException, DitaException {
		VersionIterator versionIterator = vh.getAllVersions();
		while(versionIterator.hasNext()){
			Version version = versionIterator.nextVersion();
			if(!version.getName().startsWith("1") && !version.getName().equals("jcr:rootVersion")){
				say(String.format("Unsupported version %s found. Ignoring version processing",version.getName()), null, 2);
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles one asset. It skips assets already processed or without an original rendition.
	 * Otherwise it ensures a uuid and, when versions qualify, rebuilds the whole version history
	 * with post-processed content. It then post-processes the working copy, its DITA versions and
	 * its baselines, and records fmUpgradeStatus. Any exception rolls the asset back from the
	 * backups. The finally block always clears the temp and backup stores.
	 */
	public void process(Node node)throws RepositoryException
	{
		VHNode vhNode = null;
		Reference uuid_ref = null;
		VersionHistory vh = null;
		VersionManager vm = null;
		String baseVersionName = null;
		try {
			say("\n\n",null,-1);
			String path = node.getPath();
			currentPath = path;
			say(String.format("Processing %s", path),null,1);
			if(checkIfIProcessed(node)) {
				say(String.format("%s is already processed", path),null, 1);
				return;
			}
			// Only assets with an original rendition binary are handled, and paths that contain
			// jcr:content are skipped as well.
			if(!session.nodeExists(path + "/jcr:content/renditions/original/jcr:content") || path.contains("jcr:content")){
				say(String.format("Ignoring %s since it doesn't have binary",path),null,1);
				return;
			}
			vm = session.getWorkspace().getVersionManager();
			String uuid = addUuidIfNotPresent(node);
			uuid_ref = ReferenceFactory.getInstance().getReference(null, uuid);
			vh = vm.getVersionHistory(path);
			// Keyed by node name alone. This relies on cleanUp emptying BACKUP_STORE after every
			// asset.
			String backupWCPath = BACKUP_STORE + "/" + node.getName();
			baseVersionName = vm.getBaseVersion(path).getName();
			say(String.format("Base version %s",baseVersionName),null,0);
			// The history is rebuilt only when every version name is supported, at least one
			// version was checked in (base is not the root), and either image versions are not
			// ignored or the asset is DITA.
			if(checkVersionHierarchyForUnsupportedVersions(vh) && !baseVersionName.equals("jcr:rootVersion") && (!ignoreImageVersions || FileUtils.isDitaAsset(path))) {
				say(String.format("Versions found. Backing up WC to %s",backupWCPath),null,0);
				// The untouched working copy is saved first because populateVHNode restores each
				// version over the node, overwriting its current content.
				session.getWorkspace().copy(node.getPath(),backupWCPath);
				say(String.format("Backed up WC at %s",backupWCPath),null,0);
				say("Populating VH graph",null,0);
				vhNode = populateVHNode(vh.getRootVersion(),node,null,vm);
				say("Populated VH graph",null,0);
				if(!vm.isCheckedOut(path))
					vm.checkout(path);
				say("Removing versions",null,0);
				// After this, the old history survives only in the VHNode tree and the copies
				// under TEMP_STORE and BACKUP_STORE.
				removeVersions(vh,node);
				say("Versions Removed",null,0);
				say("Processing VH graph",null,0);
				// Replays from the root and creates new versions holding post-processed content,
				// in the original tree shape.
				processVHNodes(vhNode,node,uuid_ref, vm,false);
				if(!vm.isCheckedOut(path))
					vm.checkout(path);
				say("VH graph processed",null,0);
				say(String.format("Restoring base version %s", baseVersionName),null,0);
				// Restoring by name works only if the replay recreated a version with that name.
				// If it did not, the exception leads into the rollback in the catch block.
				vm.restore(path, baseVersionName,true);
				say(String.format("Base version %s restored", baseVersionName),null,0);
				if(!vm.isCheckedOut(path))
					vm.checkout(path);
				say(String.format("Restoring working copy from %s",backupWCPath),null,0);
				// The restored base version only sets the base pointer. jcr:content is then
				// replaced wholesale with the backed-up working copy.
				node.getNode("jcr:content").remove();
				JcrUtil.copy(session.getNode(backupWCPath).getNode("jcr:content"), node, "jcr:content");
				session.save();
				say("Restored working copy",null,0);
			}
			say("Postprocessing WC",null,1);
			// Runs for every asset that got this far, including those whose versions were skipped,
			// so the working copy always receives uuid references.
			postprocessNode(node,uuid_ref);
			say("Postprocessed WC",null,1);
			if(FileUtils.isDitaAsset(path)){
				say("Postprocessing all versions",null,0);
				PostProcessVersion postProcessVersion = new PostProcessVersion(path, null, null, session);
				postProcessVersion.run();
				say("Postprocessed all versions",null,0);
			}
			if(doBaselines)
				processBaseline(node);
			// The path is already in passedWithErrors when any error-level message was logged for
			// it, for example the unsupported-version notice or a caught post-processing error.
			// That gives status 1; otherwise the asset counts as passed with status 2.
			if(passedWithErrors.contains(path)) {
				node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS,1l);
			}
			else {
				passed.add(path);
				node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS,2l);
			}
			session.save();
			say(String.format("Processed %s",node.getPath()),null,1);
		} catch (Exception e) {
			// Drops unsaved partial edits, so the saves made during rollback do not persist them.
			session.refresh(false);
			String path = node.getPath();
			say(String.format("Unable to convert %s",path),e,2);
			boolean restoreStatus = false;
			// vhNode is set only once the version graph was captured. Without a graph, only a
			// working copy that was already backed up may need restoring; otherwise the outcome
			// is treated as a successful restore.
			if(vhNode != null || (baseVersionName != null && session.nodeExists(BACKUP_STORE + "/" + node.getName())))
				restoreStatus = restore(vhNode,node,uuid_ref, vm,vh,baseVersionName);
			else {
				restoreStatus = true;
				say(String.format("Ignring restore of %s due to null vhNode", path),null,2);
			}
			// The node must be checked out before the status properties below can be written.
			if(vm != null && !vm.isCheckedOut(path))
				vm.checkout(path);
			// A failure outranks earlier error flags: the say above has just added the path to
			// passedWithErrors, and it is removed so the path appears only in failed.
			passedWithErrors.remove(path);
			failed.add(path);
			// uuid_ref is still null if the failure happened before the uuid was resolved. In that
			// case there is no uuid to write back.
			if(uuid_ref != null)
				node.getNode("jcr:content").setProperty("fmUuid",uuid_ref.toString());
			// 0 when rollback succeeded or was not needed, -1 when restore returned false.
			node.getNode("jcr:content").setProperty(FM_UPGRADE_STATUS,restoreStatus ? 0L : -1L);
			session.save();
		} finally {
			// Runs after both success and failure. It discards unsaved changes and empties both
			// stores, so the next asset can reuse the same backup names.
			session.refresh(false);
			cleanUp(BACKUP_STORE);
			cleanUp(TEMP_STORE);
		}
	}

	private boolean checkIfIProcessed(Node node) throws RepositoryException {
		Node jcrContent = node.getNode("jcr:content");
		// For example, with processLevel 2 a status of 1 gives 1 >= 2, which is false, so the
		// asset is processed again. An asset without the property is always processed.
		if(jcrContent.hasProperty(FM_UPGRADE_STATUS) && jcrContent.getProperty(FM_UPGRADE_STATUS).getLong() >= processLevel) return true;
		return false;
	}

	/**
	 * Removes only the children and keeps the folder, then saves.
	 */
	private void cleanUp(String path) throws RepositoryException {
		NodeIterator iter = session.getNode(path).getNodes();
		while(iter.hasNext()){
			iter.nextNode().remove();
		}
		session.save();
	}

	// Without a captured version graph, the versions are still in place and only the base version
	// is restored before the working copy is copied back.
	private boolean restore(VHNode vhNode, Node baseNode, Reference uuid, VersionManager vm,VersionHistory vh,String baseVersionName) throws RepositoryException{
		try {
			String path = baseNode.getPath();
			// With a graph, versions created so far are deleted again and the tree is replayed
			// from the BACKUP_STORE copies with restore set to true. Those copies are not
			// post-processed and only get fmUuid.
			if(vhNode != null) {
				removeVersions(vh,baseNode);
				processVHNodes(vhNode,baseNode,uuid,vm,true);
			} else
				vm.restore(path, baseVersionName, true);
			if(!vm.isCheckedOut(path))
				vm.checkout(path);
			String backupWCPath = BACKUP_STORE + "/" + baseNode.getName();
			say(String.format("Restoring working copy from %s",backupWCPath),null,0);
			baseNode.getNode("jcr:content").remove();
			JcrUtil.copy(session.getNode(backupWCPath).getNode("jcr:content"), baseNode, "jcr:content");
			session.save();
			say("Restored working copy",null,0);
			say(String.format("Reverted path %s to original state",baseNode.getPath()),null,2);
			return true;
		} catch (Exception e) {
			session.refresh(false);
			say(String.format("Unable to restore %s to original state",baseNode.getPath()),e,2);
			return false;
		}
	}

	/**
	 * Pre-order walk. Each child is replayed in the creation order set by populateVHNode. Before a
	 * check-in, the base version is restored to the recorded parent, so the new version becomes a
	 * successor of the right version. For example, with root→A→{B,C}: after B is checked in the
	 * base is B, so A is restored before C, making C a sibling of B rather than its child.
	 */
	private void processVHNodes(VHNode vhNode, Node baseNode, Reference uuid, VersionManager vm, boolean restore) throws Exception {
		if(!vhNode.name.equals("jcr:rootVersion")){
			say(String.format("Processing vhnode version %s",vhNode.name),null,1);
			String path = baseNode.getPath();
			VersionHistory vh = vm.getVersionHistory(path);
			if(vhNode.parent != null && !vhNode.parent.name.equals("jcr:rootVersion") && !vm.getBaseVersion(path).getName().equals(vhNode.parent.name)) {
				say(String.format("Restoring to version %s due to difference in parent version %s",vhNode.parent.name,vm.getBaseVersion(path).getName()),null,0);
				vm.restore(path,vhNode.parent.name,true);
				say(String.format("Restored to version %s",vhNode.parent.name),null,0);
			}
			if(!vm.isCheckedOut(path))
				vm.checkout(path);
			// The upgrade reads the TEMP_STORE copy, which for DITA holds the mapped non-uuid
			// binary. Rollback reads the untouched BACKUP_STORE copy.
			String backupPath = restore ? getBackupPath(vhNode.name,baseNode) : vhNode.path;
			say(String.format("Copying version backup from %s",backupPath),null,0);
			Node jcrVHNode = session.getNode(backupPath);
			baseNode.getNode("jcr:content").remove();
			JcrUtil.copy(jcrVHNode.getNode("jcr:content"),baseNode,"jcr:content");
			session.save();
			say(String.format("Copied version backup"),null,0);
			if(!restore) {
				say(String.format("Postprocessing version"),null,0);
				postprocessNode(baseNode,uuid);
				say(String.format("Postprocessed version"),null,0);
				if(doBaselines)
					processBaseline(baseNode);
			}
			else {
				// Rollback content is not post-processed, but it still receives the asset's uuid.
				baseNode.getNode("jcr:content").setProperty("fmUuid", uuid.toString());
				session.save();
			}
			// Check-in creates the new version, and the immediate checkout lets the next sibling
			// or child modify the node.
			Version currVer = vm.checkin(path);
			say(String.format("Version %s created",currVer.getName()),null,0);
			vm.checkout(path);
			say(String.format("Adding back version labels"),null,0);
			// Labels are attached by the original version name, which assumes the check-in
			// reproduced that name. The true argument moves a label already on another version.
			for(String label : vhNode.versionLabels)
				vh.addVersionLabel(vhNode.name,label,true);
			say(String.format("Version labels added"),null,0);
			say(String.format("Processed vhnode version %s",vhNode.name), null, 1);
		}
		for(VHNode sVHNode : vhNode.successors)
			processVHNodes(sVHNode,baseNode,uuid,vm,restore);
	}

	/**
	 * DITA chain: uuid generation, save, parsing, metadata, reference cache, serialization, save,
	 * search serialization, save. Other assets get generation then save only. A failure is not
	 * rethrown: pending changes are dropped and the error message flags the current asset.
	 */
	private void postprocessNode(Node baseNode, Reference uuid) throws RepositoryException {
		String path = baseNode.getPath();
		CORPostProcessPOJO pojo = new CORPostProcessPOJO(0,path,uuid,resolver.adaptTo(Session.class),resolver,null);
		COR<CORPostProcessPOJO> start = new CORUuidGeneration();
		if(FileUtils.isDitaAsset(path)){
			start.setNextCOR(new CORSave())
					.setNextCOR(new CORParsing())
					.setNextCOR(new CORDitaMetadata())
					.setNextCOR(new CORReferenceCache())
					.setNextCOR(new CORSerialization())
					.setNextCOR(new CORSave())
					.setNextCOR(new CORSerializeSearch())
					.setNextCOR(new CORSave());
		}
		else
			start.setNextCOR(new CORSave());
		CORChain chain = new CORChain(pojo,start);
		try {
			chain.execute();
		} catch (Exception e) {
			session.refresh(false);
			say(String.format("Unable to postprocess node %s",baseNode.getPath()),e,2);			
		}
	}

	/**
	 * The mixin is removed and saved before any version is deleted, then re-added afterwards.
	 * Version names are gathered into a list first, so the iterator is not used while the history
	 * changes. jcr:rootVersion is never removed.
	 */
	public static void removeVersions(VersionHistory vh, Node node) throws RepositoryException {
		VersionIterator iter = vh.getAllVersions();
		VersionManager vm = node.getSession().getWorkspace().getVersionManager();
		if(!vm.isCheckedOut(node.getPath()))
			vm.checkout(node.getPath());
		node.removeMixin("mix:versionable");
		node.getSession().save();
		List<String> names = new ArrayList<>();
		while(iter.hasNext())
			names.add(iter.nextVersion().getName());
		for(String name : names) {
			if(!name.equals("jcr:rootVersion"))
				vh.removeVersion(name);
		}
		node.addMixin("mix:versionable");
		node.getSession().save();
	}

	/**
	 * Builds the tree depth-first, and successors are fully built before the current version is
	 * restored. Restores therefore run deepest-first. Each non-root version is restored into the
	 * node and copied twice, to a TEMP_STORE path and to a BACKUP_STORE path. Successors are
	 * sorted oldest first by creation time, and processVHNodes replays them in that order.
	 */
	private VHNode populateVHNode(Version ver, Node baseNode,  VHNode parent, VersionManager vm) throws RepositoryException {
		VHNode vhNode = new VHNode();
		String path = baseNode.getPath();
		vhNode.parent = parent;
		vhNode.name = ver.getName();
		say(String.format("Version %s found with parent %s",vhNode.name,vhNode.parent == null ? "jcr:rootVersion" : vhNode.parent.name),null,0);
		vhNode.createdAt = ver.getCreated().getTime();
		vhNode.versionLabels = vm.getVersionHistory(path).getVersionLabels(ver);
		Version[] versions = ver.getSuccessors();
		List<VHNode> successors = new ArrayList<>();
		for(Version version : versions){
			successors.add(populateVHNode(version,baseNode,vhNode, vm));
		}
		vhNode.successors = successors.stream().sorted((o1,o2) -> o1.createdAt.compareTo(o2.createdAt)).collect(Collectors.toList());
		if(!vhNode.name.equals("jcr:rootVersion")) {
			vm.restore(ver,true);
			if(!vm.isCheckedOut(path))
				vm.checkout(path);
			vhNode.path = getVersionPath(ver, baseNode);
			session.getWorkspace().copy(path,vhNode.path);
			String backupVersionPath = getBackupPath(vhNode.name,baseNode);
			session.getWorkspace().copy(path,backupVersionPath);
			if(FileUtils.isDitaAsset(path)){
				// For DITA assets the temp copy's binary is replaced with the content from
				// getNonUUIDBinary, while the backup copy keeps what the restore produced.
				JcrInputStreamWriter writer = new JcrInputStreamWriter(session.getNode(vhNode.path));
				InputStream is = getNonUUIDBinary(ver,baseNode,vhNode);
				writer.write(is);
				writer.commit();
			}
			say(String.format("Version %s backed up at %s",vhNode.name,vhNode.path),null,0);
		}
		return vhNode;
	}
	/**
	 * Needs setUp to have set the review paths. The paths index is rebuilt, keyed by uuid, in a
	 * fresh sibling node and then swapped in. Data nodes are rewritten in place. For non-4.0
	 * layouts the whole review root then replaces /var/dxml/reviews.
	 */
	public void processReviews() throws RepositoryException, JSONException{
		Node reviewRoot = session.getNode(REVIEWS_PATH);
		say(String.format("Processing reviews"),null,1);
		if(session.nodeExists(REVIEWS_PATHS_PATH)) {
			// Under a unique name, so the new index is built completely before the old one is
			// removed.
			Node reviewPathsRootBackup = JcrUtils.getOrAddNode(reviewRoot, NodeUtils.getUniqueNodeName(reviewRoot, "paths"));
			Node reviewPathsRoot = session.getNode(REVIEWS_PATHS_PATH);
			BTree btree = new BTree(reviewPathsRootBackup);
			say("Processing Review BTree paths",null,0);
			processReviewPathsBtree(reviewPathsRoot,btree);
			say("Processed Review BTree paths",null,0);
			// The old index is removed and saved first because the move target must not exist in
			// persisted state.
			reviewPathsRoot.remove();
			session.save();
			session.getWorkspace().move(reviewPathsRootBackup.getPath(),REVIEWS_PATHS_PATH);
		}
		if(session.nodeExists(REVIEWS_DATA_PATH)) {
			say("Processing Review BTree data",null,0);
			Node reviewDataRoot = session.getNode(REVIEWS_DATA_PATH);
			processReviewDataNode(reviewDataRoot);
			say("Processed Review BTree data",null,0);
			// Only the 3.8 layouts differ here. The existing /var/dxml/reviews node must exist,
			// since getNode is called on it, and it is replaced by the moved tree.
			if(!REVIEWS_PATH.equals("/var/dxml/reviews")) {
				say("Moving review node from old to new path",null,0);
				session.getNode("/var/dxml/reviews").remove();
				session.save();
				session.getWorkspace().move(REVIEWS_PATH,"/var/dxml/reviews");
				session.save();
				say("Moved review node from old to new path",null,0);
			}			
		}
		say(String.format("Processed reviews"),null,1);

	}


	private void processReviewDataNode(Node node) throws RepositoryException, JSONException
	{
		// A node with both users and events children is treated as one review. Any other node is
		// searched recursively. Every level saves its changes.
		if(node.hasNode("users") && node.hasNode("events")){
			say(String.format("Processing review at %s",node.getPath()), null, 1);
			if(node.hasProperty("ditamap")){
				say(String.format("Converting ditamap path"), null, 0);
				String uuid = getUuid(node.getProperty("ditamap").getString());
				node.setProperty("ditamap", uuid);
			}
			if(node.hasProperty("orgTopics")){
				say(String.format("Converting origTopics"), null, 0);
				// The second argument is a set of separator characters, backslash and pipe.
				// Adjacent separators collapse, so no empty tokens appear. The rebuilt value ends
				// with "|": "a|b" becomes "uuidA|uuidB|".
				String[] origTopics = StringUtils.split(node.getProperty("orgTopics").getString(),"\\|");
				for (int i = 0; i < origTopics.length; i++) {
					if(!StringUtils.isBlank(origTopics[i]))
						origTopics[i] = getUuid(origTopics[i]);
				}
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<origTopics.length;i++)
					sb.append(origTopics[i]).append("|");
				node.setProperty("orgTopics",sb.toString());
			}
			if(node.hasProperty("versionJson")){
				say(String.format("Converting versionJson"), null, 0);
				// Each entry must have a path key, or a JSONException leaves this method. Each
				// path is replaced with its uuid and the other keys are kept.
				JSONArray versionData = new JSONArray(node.getProperty("versionJson").getString());
				for (int i=0;i<versionData.length();i++) {
					JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
					String path = jsonObject.getString("path");
					jsonObject.put("path", getUuid(path));
					versionData.put(i,jsonObject);
				}
				node.setProperty("versionJson", versionData.toString());
			}
			say(String.format("Converting events path"), null, 0);
			Node events = node.getNode("events");
			NodeIterator eventIter = events.getNodes();
			while(eventIter.hasNext()){
				Node eventNode = eventIter.nextNode();
				// Every event node must carry topicPath. The value is replaced with the uuid, or
				// kept as is when none is found.
				String path = eventNode.getProperty("topicPath").getString();
				eventNode.setProperty("topicPath",getUuid(path));
			}
		}
		else {
			NodeIterator childIter = node.getNodes();
			while(childIter.hasNext()){
				processReviewDataNode(childIter.nextNode());
			}
		}
		session.save();
	}

	private void processReviewPathsBtree(Node node, BTree btree) throws RepositoryException
	{
		// Property names are escaped asset paths. Each one is unescaped, turned into a uuid and
		// added to the new BTree with its original value. Protected properties such as
		// jcr:primaryType are skipped.
		PropertyIterator iter = node.getProperties();
		while(iter.hasNext()){
			Property prop = iter.nextProperty();
			if(prop.getDefinition().isProtected())
				continue;
			String path = Text.unescapeIllegalJcrChars(prop.getName());
			say(String.format("Converting path %s",path), null, 0);
			String uuid = getUuid(path);
			btree.addProperty(uuid,prop.getValue());
		}
		NodeIterator childIter = node.getNodes();
		while(childIter.hasNext()) 
			processReviewPathsBtree(childIter.nextNode(),btree);
	}
	/**
	 * Only DITA assets with nodes under jcr:content/metadata/baselines are handled. Each baseline
	 * is loaded, its direct and indirect refs are converted, it is marked schemaVersion 4.0, and
	 * it is saved back.
	 */
	public void processBaseline(Node node) throws RepositoryException{
		String path = node.getPath();
		String baselineRootPath = path + "/jcr:content/metadata/baselines/";
		if(!FileUtils.isDitaAsset(path))
			return;
		if(!session.nodeExists(baselineRootPath))
		{
			say(String.format("No baselines found for %s",path), null, 1);
			return;
		}		
		say(String.format("Processing Baseline for %s",node.getPath()), null, 1);
		Node baselineRootNode = session.getNode(baselineRootPath);
		NodeIterator blIterator = baselineRootNode.getNodes();
		while(blIterator.hasNext())
		{
			Node baselineNode = blIterator.nextNode();
			say(String.format("Processing Baseline %s",baselineNode.getPath()), null, 0);

			Baseline baseline = Baseline.getFromNode(baselineNode,session);
			say(String.format("Converting directrefs"), null, 0);

			processbaselineRefs(baseline.directRefs);
			say(String.format("Converting indirectrefs"), null, 0);

			processbaselineRefs(baseline.indirectRefs);
			baseline.schemaVersion = "4.0";
			baseline.saveToNode(baselineNode, session);
			session.save();
		}
		say(String.format("Processed Baseline for %s",node.getPath()), null, 1);
	}

	/**
	 * Each ref's coPathUUID is first mapped back to a path through the version references, with
	 * the stored coPath as fallback. That path is then converted to the uuid of the current
	 * scheme. whereUsed and parentMap are replaced by converted lists in the same order.
	 */
	private void processbaselineRefs(List<BaselineRef> refs) throws RepositoryException {
		for(BaselineRef ref : refs)
		{
			say(String.format("Converting coPathUUID"), null, 1);
			String coPath = PostProcessVersionUUIDUpgrade.getPathFromGUID(ref.coPathUUID, session);
			if(coPath == null) {
				coPath = ref.coPath;
				say(String.format("Unable to get pre-uuid for path during baseline upgrading %s",
						ref.coPathUUID), null, 2);
			} 
			ref.coPathUUID = getUuid(coPath);
			if(ref.coPathUUID == null)
				say(String.format("Unable to get uuid for path during baseline upgrading %s",coPath),
						null, 2);
			if(ref.whereUsed != null) {
				List<String> collections = new ArrayList<>();
				convertBaselineParams(ref.whereUsed,collections);
				ref.whereUsed = collections;
			}
			if(ref.parentMap != null) {
				List<String> collections = new ArrayList<>();
				convertBaselineParams(ref.parentMap,collections);
				ref.parentMap = collections;
			}
		}
	}

	/**
	 * Appends exactly one entry per input, keeping the input order.
	 */
	private void convertBaselineParams(List<String> param, List<String> collections) throws RepositoryException {
		for(String whereUsed : param)
		{
			String uuid = getUuid(whereUsed);
			if(uuid == null)
				say(String.format("Unable to get uuid for path during baseline upgrading %s",whereUsed), null, 2);

			collections.add(uuid);		}
	}

	/**
	 * First tries serializing the frozen node with the uuid version mapping applied. On failure it
	 * falls back to the frozen node's raw binary, and it returns null if both fail. Each failure
	 * logs an error that flags the current asset.
	 */
	private InputStream getNonUUIDBinary(Version ver, Node baseNode, VHNode vhNode) throws RepositoryException{
		Exception error = null;
		try {
			say("Using nonUUID binary for dita asset",null,0);
			DitaDoc ditaDoc = new DitaDoc(ver.getFrozenNode(),baseNode);
			return PostProcessVersionUUIDUpgrade.applyUUIDVersionMapping(ditaDoc, ver).serialize();
		} catch (Exception e) {
			error = e;
			say(String.format("Unable to apply uuid version mapping binary %s %s", ver.getPath(), baseNode.getPath()),error,2);
		}
		try {
			return new JcrInputStreamReader(ver.getFrozenNode()).read();
		} catch (Exception e) {
			say(String.format("Unable to get binary %s %s", ver.getPath(), baseNode.getPath()),e,2);
		}
		return null;
	}


	private String getVersionPath(Version ver, Node baseNode) throws RepositoryException {
		// For example, node topic.dita with version 1.2 maps to
		// /content/uuid-upgrade/versions/topic.dita_1.2.
		return TEMP_STORE + "/" + baseNode.getName() + "_" + ver.getName();
	}

	private String getBackupPath(String name,Node baseNode) throws RepositoryException {
		return BACKUP_STORE + "/" + baseNode.getName() + "_" + name;
	}

	/**
	 * On failure it returns the input path unchanged, so callers store the path again. The error
	 * message flags the current asset.
	 */
	private String getUuid(String path){
		String uuid = UuidUtils.getUUIDAndStore(path, session);
		if(uuid == null) {
			say(String.format("Unable to get uuid for path %s",path), null, 2);
			return path;
		}
		if(!pathUuidMapping.containsKey(path)) {
			pathUuidMapping.put(path, uuid);
		}
		return uuid;
	}

	// level: 0 debug, 1 info, 2 error, anything else prints the message as is
	private void say(String msg, Exception e, int level)
	{
		switch (level) {
		case 0: {
			msg = String.format("[DEBUG] %s", msg);
			if (e != null) {
				log.debug(msg, e);
				msg = msg + " " + e.getMessage();
			}
			break;
		}
		case 1: {
			msg = String.format("[INFO] %s", msg);
			if (e != null) {
				log.info(msg, e);
				msg = msg + " " + e.getMessage();
			}
			break;
		}
		case 2: {
			msg = String.format("[ERROR] %s", msg);
			if (e != null) {
				log.error(msg, e);
				msg = msg + " " + e.getMessage();
			}

			if(currentPath!=null) {
				passedWithErrors.add(currentPath);
			}
			break;
		}
		default:
			break;
		}
		writer.println(msg);
		writer.flush();
		logWriter.append(msg);
		logWriter.append("\n\n");
	}


	/**
	 * One version in the tree held by process. The root entry has no parent and no path. Every
	 * other entry holds its TEMP_STORE copy path and its labels so the version can be rebuilt.
	 */
	static class VHNode
	{
		String name;
		Date createdAt;
		String path;
		VHNode parent;
		String[] versionLabels;
		List<VHNode> successors;

		VHNode(){
			this.successors = new ArrayList<>();
		}
	}

	/**
	 * Groups counts, per-path messages and result lists. The constructor creates the three lists
	 * but leaves pathMsgMap null.
	 */
	static class State
	{
		int totalAssets;
		HashMap<String,String> pathMsgMap;
		List<String> succeeded;
		List<String> partiallySucceeded;
		List<String> failed;
		State()
		{
			this.succeeded = new ArrayList<>();
			this.partiallySucceeded = new ArrayList<>();
			this.failed = new ArrayList<>();
		}

	}

}
