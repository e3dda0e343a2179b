/*
 * Walks breadth-first through DITA links from a source path, following for each reached resource
 * only the forward links of the version chosen for it in a UUID-to-version map. That map is either
 * supplied by the caller or built from a stored baseline's direct and indirect references. Each
 * link to a map or topic is handed to the visitor and queued, and a set of visited resource paths
 * stops cycles and repeated expansion. Link data per version comes from a VersionReferenceCache
 * created afresh for each traverse call.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.traversers.GenericTraverser;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;
import com.adobe.fmdita.visitors.GenericVisitor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traverses DitaLinks based on a version map from a given source path, a
 * VersionReferenceCache will be used to get the referenced DitaLinks of a version
 * 
 */
public class VersionDitaLinkTraverser implements GenericTraverser<DitaLink> {

	private static Logger log = LoggerFactory.getLogger(VersionDitaLinkTraverser.class);

	final String sourcePath;
	final Map<String, String> uuid2Version;
	final Session session;

	public VersionDitaLinkTraverser(String sourcePath, Map<String, String> uuid2Version, Session session) {
		this.sourcePath = sourcePath;
		this.uuid2Version = uuid2Version;
		this.session = session;
	}

	public VersionDitaLinkTraverser(String sourcePath, String baseLine, Session session) throws RepositoryException {
		this.sourcePath = sourcePath;
		this.session = session;
		this.uuid2Version = getUUid2ver(session, baseLine);
	}

	/**
	 * Keys are coPathUUID and values are selectedVersion. Indirect refs are added after direct
	 * ones, so an indirect ref with the same UUID overwrites the direct ref's version. A missing
	 * baseline node makes getNode throw.
	 */
	Map<String, String> getUUid2ver(Session session, String baseLineName) throws RepositoryException {
		log.debug("Reading baseline '{}' for '{}' to create version map", baseLineName, sourcePath);
		Node baselineNode = session.getNode(BaselineUtils
			.getBaselineNodePath(sourcePath, baseLineName));
		Baseline baseline = Baseline.getFromNode(baselineNode, session);
		Map<String, String> uuid2Version = new HashMap<>();
		Consumer<BaselineRef> mapper = ref -> {
			String s = uuid2Version.put(ref.coPathUUID, ref.selectedVersion);
		};
		baseline.directRefs.forEach(mapper);
		baseline.indirectRefs.forEach(mapper);
		log.debug("Read baseline data for '{}': with directrefs {}", baseLineName, baseline.directRefs);
		return uuid2Version;
	}

	Reference getSourceRef(String nodePath, Session session) {
		ReferenceFactory rf = ReferenceFactory.getInstance();
		UuidConverter uc = UuidConverter.getinstance(session);
		// The path is wrapped as a reference and converted by the UuidConverter visitor, and
		// traverse looks up the result's string form in uuid2Version.
		return rf.getReference(null, nodePath).accept(uc);
	}

	@Override
	public void traverse(GenericVisitor<DitaLink> v) {

		log.info("Traversing version references for source = '{}'", sourcePath);
		log.debug("Traversing version references with the reference UUID to version - {}", uuid2Version);
		Queue<Reference> queue = new ArrayDeque<>();
		VersionReferenceCache cache = new VersionReferenceCache(session);
		queue.add(getSourceRef(sourcePath, session));
		Set<String> visited = new HashSet<>();
		while(!queue.isEmpty()){
			Reference uuidRef = queue.remove();

			// A resource reached again along another link is expanded only once, so cycles between
			// maps and topics end.
			if(visited.contains(uuidRef.getResourcePath())){
				continue;
			}
			visited.add(uuidRef.getResourcePath());

			VersionDitaLinks links = cache.getReferences(uuidRef);

			// Only the version mapped to this reference's string form is followed.
			visitPeer(links, uuid2Version.get(uuidRef.getString()), reference -> {
				// A null href becomes "", which passes neither extension check, so such links are
				// neither queued nor visited.
				String path = Optional.ofNullable(reference.href).map(item -> item.getString()).orElse("");
				if(FileUtils.isDitaMapExtension(path) || FileUtils.isDitaTopicExtension(path)) {
					log.debug("Visiting version ref for '{}'", reference.href);
					queue.add(reference.href);
					// The visitor is called for each qualifying link as it is queued, so a
					// resource linked from two places is visited twice although it is expanded
					// only once.
					v.visit(reference, session);
				}
			});
		}

		log.info("Traversed '{}' references for source '{}'", visited.size(), sourcePath);
	}

	void visitPeer(VersionDitaLinks links, String version, Consumer<DitaLink> refConsumer) {
		log.debug("Visiting '{}' version for links referred by {}", version, links.map);
		// With no VersionDitaLink for the chosen version, this branch contributes no further
		// links.
		VersionDitaLink link = links.map.get(version);
		if(link != null) {
			link.forwardRefs.forEach(refConsumer);
		}
	}
}
