/*
 * Post-processes one asset event described by a Command on a service-user resolver, resolving the
 * asset path from the original-rendition payload and reading its binary content. Setup in init
 * must come before filter and all other steps, because those steps share the session, resolver,
 * stream, operation and asset-path fields it fills; deinit then releases the binary and stream.
 * For newly added assets, filter first waits for the stream to hold data. An asset already
 * carrying a UUID in sync only gets version and parent-map handling. A UUID already owned by
 * another asset makes the upload replace that asset, and any other asset runs a chain of
 * processing links, followed by version-reference caching and, for DITA extensions, parent-map
 * processing.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.exception.UUIDExistsException;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.CORVersionCreation;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ParentMapsPostProcessService;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.SlingConstants;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PostProcess implements Runnable {
	public static final String POSTPROCESSEDAT = "fmPostProcessedAt";

	/**
	 * Each thread gets its own ProfileCache, created lazily by getProfileCache; nothing here
	 * removes it, so it lives as long as the thread.
	 */
	private static final ThreadLocal<ProfileCache> cache = new ThreadLocal<ProfileCache>();

	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Duplicate-UUID move and overwrite events go to this separately named logger rather than the
	 * class logger.
	 */
	protected final Logger fileMoveLogger = LoggerFactory.getLogger("com.adobe.fmdita.uuid.filemove");
	public Command command;

	private String payload;
	/**
	 * Global switch read at the start of every run: while false, run returns before opening any
	 * resolver; volatile so a change made on another thread is seen.
	 */
	public static volatile boolean overrideProcessing = true;

	private String assetPath;
	/**
	 * Binary of the payload node, filled by updateStream and disposed in deinit.
	 */
	private Binary bin;
	/**
	 * Built as the payload's jcr:lastModified string, a pipe, then the asset path, for example
	 * "2020-…|/content/dam/a.dita".
	 */
	private String currentLastModified;

	private String operation;
	private PostProcessPOJO pojo;
	private boolean isXml;
	private ParentMapsPostProcessService parentMapsPostProcessService;
	public static final String PP_COMPLETE_EVENT = "com/adobe/fmdita/postprocess/complete";
	/**
	 * Messages from filter and run are appended here and never cleared.
	 */
	private String errors = "";
	private boolean finished = false;
	public PostProcess(Command command) {
		this.command = command;
	}
	
	@Override
	public void run() {
		if (overrideProcessing == false)
			return;

		// Stays empty, so deinit logs assetPath instead.
		String payload2 = "";
		// The resolver closes only after the finally block's deinit has run; a LoginException
		// while opening it skips all processing and is only logged.
		try (ClosableResolver cr = new ClosableResolver(command.getResourceResolverFactory(), "fmdita-serviceuser")) {
			try {
				// Must be set before init, which adapts this resolver to the session.
				resolver = cr.getResolver();
				init();
				// False only for an added asset whose stream is still empty after retries; nothing
				// is processed then, but deinit still runs.
				if (filter()) {
					// asset already carries a UUID in sync: only versions and parent maps are handled
					if (session.nodeExists(assetPath)) {
						Node assetNode = session.getNode(assetPath);
						if (assetNode.hasNode("jcr:content")) {
							// In-sync assets skip the UUID checks and the main chain; versions are
							// created first so that processNewVersions can cache the references of
							// the new ones.
							if (UuidUtils.getUUIDFromNode(assetNode) != null
									&& UuidUtils.checkIfPostProcessAfterCreateInSync(assetNode)) {
								createVersion();
								updateStreamForWebdav();
								createVersionOfOverwrittenFile();
								processNewVersions(assetPath, session);
								if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)))
									parentMapsPostProcessService.processParentMaps(assetPath, session);
								return;
							}
						}
					}

					// if the UUID already exists elsewhere, the new data replaces the existing asset
					// and the newly uploaded node is deleted
					try {
						// A missing node throws here and ends up in the outer catch as a fatal
						// error.
						Node node = session.getNode(assetPath);
						String currentUUID = getUuidFromPropertyOrName(node, session, assetPath);
						// Throws UUIDExistsException carrying the UUID, this path and the other
						// path when the UUID already belongs to another asset.
						ImportServlet.isValidForCreation(assetPath, currentUUID, session);
					} catch (UUIDExistsException ux) {
						 fileMoveLogger.info("UUID {} exists at {} (Asset {})", ux.uuid,ux.otherpath,assetPath);

						Node npNode = session.getNode(assetPath);
						// The uploaded bytes are copied into memory first, because they can no
						// longer be read once the node is deleted.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
						IOUtils.copy(NodeUtils.getJcrData(npNode), baos);

						deleteWithRetry(session.getNode(assetPath));
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						ResourceFactory rFactory = ResourceFactory.getInstance(session);
						// When true, the existing asset is moved to the upload path and
						// overwritten there; otherwise it stays at its own path and receives the
						// uploaded bytes.
						if (command.moveOldOnDuplicateUuid) {
							session.getWorkspace().move(ux.otherpath, assetPath);
							ImportServlet.overwrite(assetPath, bais, rFactory, session);
							 fileMoveLogger.info("Moved {} to {}",ux.otherpath,
									assetPath);
						}
						else {
							ImportServlet.overwrite(ux.otherpath, bais, rFactory, session);
							 fileMoveLogger.info("Moved {} to {}",ux.path,
									ux.otherpath);
						}
						// The main chain is skipped because the content now lives in the existing
						// asset.
						return;
					}
					runCORChain(assetPath, session, resolver);
					processNewVersions(assetPath, session);
					if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)))
						parentMapsPostProcessService.processParentMaps(assetPath, session);
				} 

			} catch (Exception e) {
				errors += "Post processing fatal error due to: " + e.getMessage();
				log.error("Post processing fatal error on {} due to {}", assetPath, e);
			} finally {
				// Runs on success, on a false filter and on any caught exception, while the
				// resolver is still open.
				deinit(payload2);
			}
		} catch (LoginException e) {
			log.error("Post processing login error", e);
		}
	}

	/***
	 * Overwrites the uploaded file asset in the jcr when no version has been
	 * created for it yet.
	 */
	public void updateStreamForWebdav() throws Exception {
		// Only added or changed events qualify, and only when no file version exists yet and
		// initial versions are enabled; the content comes from the original rendition.
		if ((operation.equals(SlingConstants.TOPIC_RESOURCE_ADDED)
				|| operation.equals(SlingConstants.TOPIC_RESOURCE_CHANGED))
				&& !ImportServletUtils.getInstance().fileVersionAlreadyCreated(assetPath, session, resolver)
				&& command.createInitialVersion) {

			log.debug("overwrite file asset which is uploaded");
			ResourceFactory rFactory = ResourceFactory.getInstance(session);
			ImportServlet.overwrite(assetPath, getStream(), rFactory, session, resolver,
					command.getDefaultOverwriteFileOption(), command.getCreateInitialVersion());
		}
	}

	private void createVersion() throws Exception {
		// Removed assets have no content to version.
		if (operation.equals(SlingConstants.TOPIC_RESOURCE_REMOVED))
			return;
		// The chain runs only when a new-file version is due and the base version is still the
		// root version.
		if (ImportServletUtils.getInstance().isVersionToBeCreatedForNewFile(assetPath,
				resolver.adaptTo(Session.class))
				&& ImportServletUtils.getInstance().IsBaseVersionJcrRootVersion(assetPath, session, resolver)) {

			runCORChain(assetPath, session, resolver);
		}
	}

	/***
	 * 
	 * check the uploaded file to determine that a version is to be created or not
	 * based on certain criteria
	 * 
	 */

	private boolean shouldCreateOverwriteVersion() {
		// True only for added or changed events where a new version is required and initial
		// versions are enabled.
		if ((operation.equals(SlingConstants.TOPIC_RESOURCE_ADDED)
				|| operation.equals(SlingConstants.TOPIC_RESOURCE_CHANGED))
				&& ImportServletUtils.getInstance().haveToCreateNewVersion(assetPath, session, resolver)
				&& command.createInitialVersion) {
			return true;
		}
		return false;
	}

	public void createVersionOfOverwrittenFile() throws Exception {

		if (shouldCreateOverwriteVersion()) {
			log.debug("overwrite file asset which is uploaded");
			@SuppressWarnings("unused")
			ResourceFactory rFactory = ResourceFactory.getInstance(session);
			// Creates a revision of the asset through the import utility; the ResourceFactory
			// above is not passed to it.
			ImportServletUtils.getInstance().createRevision(assetPath, null, null, resolver, null, session);
		}
	}

	private InputStream getStream() throws RepositoryException, IOException {
		Node nodeContent = session.getNode(assetPath);
		final String REND_ORIGINAL = "/jcr:content/renditions/original/jcr:content";
		// The leading slash is dropped so the path is relative to the asset node.
		String path = REND_ORIGINAL.substring(1);
		Node contentNode = nodeContent.getNode(path);
		Property contentProperty = contentNode.getProperty("jcr:data");
		Binary bin = contentProperty.getBinary();
		Long length = bin.getSize();
		// The stream is returned open, and the caller is expected to consume it.
		InputStream inputStream = bin.getStream();
		return inputStream;
	}

	private String getUuidFromPropertyOrName(Node node, Session session, String filePath) throws Exception {
		log.debug("Trying to fetch uuid from node");
		String uuid = UuidUtils.getUUIDFromNode(node);
		// The node property is preferred, with a lookup by file path as the fallback.
		if (uuid == null) {
			log.debug("UUID could not be retrieved from the node trying path");
			uuid = UuidUtils.getUUID(filePath, session);
		}
		log.info("UUID checking for an existing uuid {}", uuid);
		return uuid;
	}

	/**
	 * Extends the per-UUID version reference cache with forward links for versions not yet
	 * recorded. For example, if the history has jcr:rootVersion, 1.0 and 1.1 and the cache knows
	 * 1.0, only 1.1 is parsed. A failure on one version is logged and the loop continues, and the
	 * cache is written and saved only if at least one version was added.
	 */
	private void processNewVersions(String path, Session session) throws RepositoryException {
		VersionReferenceCache versionRefCache = new VersionReferenceCache(session);
		ReferenceFactory refFactory = ReferenceFactory.getInstance();
		ResourceFactory resFactory = ResourceFactory.getInstance(session);
		UuidConverter uuidConverter = UuidConverter.getinstance(session);
		Reference uuidRef = refFactory.getReference(null, path).accept(uuidConverter);
		// Without a UUID there is no cache key.
		if (uuidRef == null) {
			log.warn("Skipping version processing. Unable to get UUID for path {}", path);
			return;
		}

		Node assetNode = session.getNode(path);
		// No base version means the node is not versionable, so there is no history to read.
		if (!assetNode.hasProperty("jcr:baseVersion"))
			return;

		VersionDitaLinks versionRefs = versionRefCache.getReferences(uuidRef);
		Set<String> versionSet = versionRefs.map.keySet();
		boolean addedNew = false;

		VersionManager versionManager = session.getWorkspace().getVersionManager();
		VersionHistory versionHistory = versionManager.getVersionHistory(path);
		VersionIterator iter = versionHistory.getAllVersions();
		while (iter.hasNext()) {
			Version version = iter.nextVersion();
			if (!versionSet.contains(version.getName())) {
				if (!version.getName().equals("jcr:rootVersion")) {
					try {
						JcrResource resource = uuidRef.accept(resFactory);
						// Each version is read from its frozen node rather than from the current
						// content.
						resource.setReader(new JcrInputStreamReader(version.getFrozenNode()));
						resource.getDdc_reader().setConverter(new DefaultConverter());
						Document doc = resource.readResourceAsDoc();
						DOMReferenceCollector collector = new DOMReferenceCollector();
						// Collects elements with href, conref, keyref or conkeyref, plus
						// topic/object elements with a data attribute.
						final String DDC_QUERY = "//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]";
						new DOMQueryTraverser(DDC_QUERY).traverse(doc, assetNode.getPath(), collector);
						List<DitaLink> forwardRefs = collector.getRefs();
						addedNew = true;

						VersionDitaLink versionRef = new VersionDitaLink();
						versionRef.forwardRefs = forwardRefs;
						versionRef.id = version.getIdentifier();
						versionRefs.map.put(version.getName(), versionRef);
					} catch (Exception e) {
						log.warn("Error: Skipping version processing for path {} version {}", path, version.getName(), e);
					}
				}
			}
		}
		if (addedNew) {
			versionRefCache.setReferences(uuidRef, versionRefs);
			session.save();
		}
	}

	/**
	 * Builds a chain of links, each setNextCOR called on the result of the previous one, starting
	 * with UUID generation. DITA files pass through save, docstate, parsing, doc-id, metadata,
	 * reference cache, serialization, output presets, search serialization, version creation and a
	 * final save. Other assets only get save, docstate, save, version creation and save. All links
	 * share one context built from the path, session and resolver.
	 */
	void runCORChain(String path, Session session, ResourceResolver resResolver) throws Exception {
		COR<CORPostProcessPOJO> ppChainLink = new CORUuidGeneration();
		if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {

			ppChainLink.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORParsing())
					.setNextCOR(new CORDocIdModifier()).setNextCOR(new CORDitaMetadata())
					.setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerialization())
					.setNextCOR(new CORAddOutputPresets()).setNextCOR(new CORSerializeSearch())
					.setNextCOR(new CORVersionCreation()).setNextCOR(new CORSave());
		}

		else {
			// for any other kind of assets.
			ppChainLink.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORSave())
					.setNextCOR(new CORVersionCreation()).setNextCOR(new CORSave());
		}

		CORPostProcessPOJO ppContext = new CORPostProcessPOJO(0, path, null, session, resResolver, null);
		CORChain chain = new CORChain(ppContext, ppChainLink);
		chain.execute();
	}

	/**
	 * Makes up to 5 attempts 2 seconds apart, retrying only on InvalidItemStateException; any
	 * other exception propagates at once.
	 */
	public void deleteWithRetry(Node node) throws RepositoryException, InterruptedException {
		int maxRetries = 5;
		long retryDelay = 2000; // 2 seconds
		while (maxRetries > 0) {
			try {
				node.remove();
				session.save();
				break; // Deletion successful, exit loop
			} catch (InvalidItemStateException e) {
				Thread.sleep(retryDelay);
				// Discards every unsaved change in the shared session, not just the failed
				// removal, before the next attempt.
				session.refresh(false);
				maxRetries--;
				if (maxRetries <= 0) {
					// After the fifth failure the last exception reaches the caller.
					throw e; // Max retries reached, rethrow the exception
				}
			}
		}
	}

	private InputStream stream;
	private ResourceResolver resolver;
	private Session session;

	/**
	 * Each call opens a new stream from the payload binary and replaces the stream field.
	 */
	private void updateStream() throws RepositoryException {
		bin = session.getNode(payload).getProperty("jcr:data").getBinary();
		currentLastModified = session.getNode(payload).getProperty("jcr:lastModified").getString() + "|" + assetPath;
		stream = bin.getStream();
	}

	public void init() throws Exception {
		payload = command.getPayload();
		// Removes the rendition suffix, for example
		// "/content/dam/a.dita/jcr:content/renditions/original/jcr:content" becomes
		// "/content/dam/a.dita".
		assetPath = payload.replace("/jcr:content/renditions/original/jcr:content", "");

		log.info("[POSTPROCESSING] Starting thread for path {}, thread id : {}", assetPath,
				Thread.currentThread().getId());
		operation = command.getOperation();
		session = resolver.adaptTo(Session.class);
		isXml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath));

		// A removed node has no binary to read, so stream and bin stay null.
		if (!operation.equals(SlingConstants.TOPIC_RESOURCE_REMOVED))
			updateStream();

		pojo = null;
		parentMapsPostProcessService = ParentMapsPostProcessService.getInstance();

		boolean sessionSaveFlag = false;
		SessionUtils sessionUtils = OSGIServiceUtil.getService(PostProcess.class, SessionUtils.class);

		// The session is marked to save as a workflow process before any chain link saves through
		// it.
		sessionUtils.updateSessionToSaveAsWorkflowProcess(session);

		if (sessionSaveFlag) {
			session.save();
		}

	}

	private boolean filter() {
		try {
			if (operation.equals(SlingConstants.TOPIC_RESOURCE_ADDED)) {
				
				// While the added asset reads as empty, the session is refreshed and the stream
				// reloaded up to 5 times, 2 seconds apart, about 10 seconds at most.
				long delay = 2000;
				int i = 5;
				while(checkIfEmpty(stream) && i > 0) {
					Thread.sleep(delay);
					session.refresh(false);
					updateStream();
					i--;
				} 
				if (!checkIfEmpty(stream))
					return true; // we have some content and we should proceed with the COR chain.
				else {
					log.error("Returning false for {} due to inputstream still being empty", payload);
					return false;
				}
			}
			else
				return true; // we are not doing anything fancy here.

		} catch (Exception e) {
			// An error here is recorded but does not stop processing.
			errors +="Filter failed due to: " + e.getMessage();
			log.warn(e.getMessage());
			return true;
		}
	}

	public void deinit(String payload2) {
		log.info("[POSTPROCESSING] Stopping thread for path {}, thread id : {}",
				payload2.isEmpty() ? assetPath : payload2, Thread.currentThread().getId());

		// The null checks let this run when init stopped before the binary or stream was set.
		if (bin != null)
			bin.dispose();
		try {
			if (stream != null)
				stream.close();
		} catch (IOException ignore) {
		}

	}

	@Override
	public String toString() {
		String res = "Path : " + payload + " Command : " + command.getOperation();
		return res;
	}

	/**
	 * Lazily creates the calling thread's cache on first use and returns the same instance on
	 * later calls from that thread.
	 */
	public static ProfileCache getProfileCache() {
		ProfileCache pc = cache.get();
		if (pc == null) {
			pc = new ProfileCache();
			cache.set(pc);
		}
		return pc;
	}

	private boolean checkIfEmpty(InputStream inputStream) throws IOException {
		PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);

		// Reads one byte, so an empty stream is detected without loading the whole content.
		int read = pushbackInputStream.read();
		if (read == -1)
			return true;
		pushbackInputStream.unread(read);
		// The wrapper replaces the stream field so later readers still see the byte that was read
		// and pushed back.
		this.stream = pushbackInputStream;
		return false;
	}
}
