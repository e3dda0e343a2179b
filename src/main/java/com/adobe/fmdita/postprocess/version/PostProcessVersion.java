/*
 * Records, for one repository path, the outgoing links found in each saved version that has no
 * stored record yet. execute first turns the payload path into a UUID reference and loads the
 * per-version link map kept by VersionReferenceCache. It then walks the node's version history and
 * parses each frozen version whose name is not yet in the map. From each one it collects href,
 * conref, keyref, conkeyref and topic/object data links, and writes the map back with a session
 * save only when at least one version was added. run wraps execute, logs any failure and closes a
 * resolver that execute opened. The static helpers convert between paths and GUIDs, stream a
 * version's content, and list the nodes a version links to.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PostProcessVersion {

	
	protected static final Logger log = LoggerFactory.getLogger(PostProcessVersion.class);


	private final String payload;
	private final String operation;
	private final ResourceResolverFactory resolverFactory;
	private ResourceResolver resolver;
	/**
	 * When null, execute opens a service resolver and takes the session from it; a session given
	 * to the constructor is used as is.
	 */
	private Session session=null;

	public PostProcessVersion(String payload, String operation,ResourceResolverFactory resolverFactory)
	{
		this(payload,operation,resolverFactory,null);
	}

	public PostProcessVersion(String payload, String operation,ResourceResolverFactory resolverFactory,Session session)
	{
		this.payload = payload;
		this.operation = operation;
		this.resolverFactory=resolverFactory;
		this.session=session;
	}

	public String getPayload()
	{
		return payload;
	}


	/**
	 * Closes only the resolver that execute opened itself, so a session passed in by the caller
	 * stays open for its owner.
	 */
	private void deinit() {
		if(resolver!=null)
			resolver.close();
	}

	public void run()
	{
		try
		{
			execute();
		}
		catch(Exception e)
		{
			log.error("Unable to process payload "+payload+" operation "+operation,e);
		}
		finally
		{
			deinit();
		}
	}

	private static String fixIdentifier(String id) {

		if(StringUtils.isEmpty(id)) {

			return null;

		}

		return id;

	}
	/**
	 * Synchronized, so calls on one instance never interleave their reads and writes of the stored
	 * map.
	 */
	private synchronized void execute() throws Exception {

		if(resolverFactory!=null && session==null)
		{
			resolver=resolverFactory.getServiceResourceResolver(UtilConstants.serviceUserParams);
			session=resolver.adaptTo(Session.class);
		}
		// refresh(true) keeps this session's pending changes but pulls in what others have saved,
		// so the version history read below includes the newest versions.
		session.refresh(true);
		VersionReferenceCache rds=new VersionReferenceCache(session);
		ReferenceFactory rf=ReferenceFactory.getInstance();
		ResourceFactory rsf=ResourceFactory.getInstance(session);

		UuidConverter uc=UuidConverter.getinstance(session);
		// The path-based reference is converted to a UUID reference; null means the path has no
		// known UUID and nothing is recorded.
		Reference uuid_ref=rf.getReference(null,payload).accept(uc);

		if(uuid_ref==null)
		{
			log.warn("Skipping version processing.Unable to get uuid for path {}", payload);
			return;
		}

		Node node=session.getNode(payload);
		// A node without jcr:baseVersion is not versionable, so it has no history to walk.
		if(!node.hasProperty("jcr:baseVersion"))
		{
			return;
		}
		VersionDitaLinks vrefs=rds.getReferences(uuid_ref);
		// Versions already in the map are skipped, so a rerun parses only new ones: with 1.0 and
		// 1.1 stored and a history of jcr:rootVersion, 1.0, 1.1 and 1.2, only 1.2 is read.
		Set<String> versionset=vrefs.map.keySet();

		VersionManager vm=session.getWorkspace().getVersionManager();
		VersionHistory vh=vm.getVersionHistory(payload);
		VersionIterator iter=vh.getAllVersions();
		boolean flag=false;
		while(iter.hasNext())
		{
			Version ver=iter.nextVersion();


			// The root version of a JCR history holds no copy of the document's content, so it is
			// never parsed.
			if(versionset.contains(ver.getName())||ver.getName().equals("jcr:rootVersion"))
				continue;
			try
			{
				JcrResource resource=uuid_ref.accept(rsf);
				// Reading from the version's frozen node makes the parsed document that version's
				// content, not the current head.
				resource.setReader(new JcrInputStreamReader(ver.getFrozenNode()));

				resource.getDdc_reader().setConverter(new DefaultConverter());
				Document doc = resource.readResourceAsDoc();
				DOMReferenceCollector collector=new DOMReferenceCollector();
				// The node's current path is the base for the collected links.
				new DOMQueryTraverser("//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]").traverse(doc,node.getPath() , collector);

				List<DitaLink> links=collector.getRefs();

				// Marks that the map changed, so the write and save below happen only when
				// something new was added.
				flag=true;
				VersionDitaLink vref=new VersionDitaLink();
				vref.forwardRefs=links;
				vref.id=ver.getIdentifier();
				vrefs.map.put(ver.getName(), vref);
			}
			catch(Exception e)
			{
				// A failing version stays out of the map, so the next run for this path tries it
				// again.
				log.warn("Skipping version processing for path "+payload+" version "+ver.getName(),e);
				continue;
			}
		}
		if(flag)
		{
			// The whole map, old and new entries, is written back before the save persists it.
			rds.setReferences(uuid_ref, vrefs);
			session.save();
		}
	}

	public static String getPathFromGUID(String guid, Session session) {

		return getPathFromGUID(guid, null, session, 0);

	}

	/**
	 * Any failure, including a GUID with no mapping, is logged and gives null instead of an
	 * exception.
	 */
	public static String getPathFromGUID(String guid,BTree guidbtree, Session session, int level) {

		try
		{
			PathConverter pc=PathConverter.getinstance(session);
			Reference ref=ReferenceFactory.getInstance().getReference(null, guid);
			return ref.accept(pc).getString();
		}
		catch(Exception e)
		{
			log.warn("Unable to get path from GUID "+guid, e);
			return null;
		}
	}

	/**
	 * Uses the node's own session for the lookup.
	 */
	public static String getGUIDFromNode(Node node) throws Exception
	{
		return getGUIDFromPath(node.getPath(), null, node.getSession());
	}

	public static String getGUIDFromPath(String path, BTree pathbtree, Session session) throws Exception {
		try
		{
			UuidConverter uc=UuidConverter.getinstance(session);
			Reference ref=ReferenceFactory.getInstance().getReference(null, path);
			return ref.accept(uc).getString();
		}

		catch(Exception e)
		{
			log.error("Unable to get GUID from GUID-path mapping for path " + path, e);
		}


		return null;
	}

	/**
	 * For DITA file extensions the frozen version is rebuilt as a DitaDoc against the current node
	 * and serialized; any other asset returns the raw binary of the frozen original rendition. The
	 * caller must close the returned stream.
	 */
	public static InputStream getVersion(Node basepath,Version ver) throws Exception
	{
		String path = basepath.getPath();

		if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path)))
		{
			DitaDoc ditadoc=new DitaDoc(ver.getFrozenNode(), basepath);
			return ditadoc.serialize();
		}
		InputStream in= ver.getFrozenNode().getNode("jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
		return in;

	}

	/**
	 * Always goes through DitaDoc, whatever the extension, and passes the profile cache on to it.
	 */
	public static InputStream getVersion(Node basepath,Version ver,ProfileCache cache) throws Exception
	{

		DitaDoc ditadoc=new DitaDoc(ver.getFrozenNode(), basepath,cache);
		return ditadoc.serialize();
	}

	/**
	 * Reads the forward links stored for this version name and resolves each href, data and conref
	 * target to a node, dropping targets that do not resolve. A non-DITA path gives an empty list
	 * and a null node throws. One link with both href and conref resolved adds two nodes, and
	 * repeated targets are kept.
	 */
	public static List<Node> getReferences(Version ver,Node node) throws Exception {
		List<Node> NodeList=new ArrayList<>();
		if(node==null) {

			throw new Exception("Unable to fetch references as the node is null");

		}
		if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(node.getPath())))
		{
			log.debug("No need to parse references for a non dita asset with path {}", node.getPath() );
			return NodeList;
		}
		Reference ref=ReferenceFactory.getInstance().getReference(null,node.getPath());
		ref=ref.accept(UuidConverter.getinstance(node.getSession()));
		VersionReferenceCache rds=new VersionReferenceCache(node.getSession());
		List<DitaLink> links=rds.getForwardReferences(ref,ver.getName());
		for(DitaLink link:links) {
			if (link.href != null) {
				Node n = link.href.getNode(node.getSession());
				if (n != null)
					NodeList.add(n);
			}
				if (link.data != null) {
					Node n = link.data.getNode(node.getSession());
					if (n != null)
						NodeList.add(n);
				}
				if (link.conref != null) {
					Node n = link.conref.getNode(node.getSession());
					if (n != null)
						NodeList.add(n);
				}

			}

		return NodeList;

	}

	public static DitaDoc applyUUIDVersionMapping(DitaDoc ditadoc,Version ver) throws  Exception
	{

		return null;

	}
}
