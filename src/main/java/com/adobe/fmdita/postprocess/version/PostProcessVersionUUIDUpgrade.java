/*
 * Reads GUID mappings kept as three BTrees under /content/fmdita/versionreferences and uses them
 * to rewrite a DITA version's href and conref attributes to their targets' current paths.
 * pathToGuid maps a path to its GUID, and guidToPath maps a GUID to its path or to another GUID
 * through a guid_redirect: value. refs holds each GUID's version references as JSON, which Gson
 * parses into VersionReferences. applyUUIDVersionMapping ties these together, looking up the
 * document's GUID, picking the entry for the given version, and patching each link in place. The
 * two lookup helpers log failures and return null instead of throwing.
 */
package com.adobe.fmdita.postprocess.version;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.postprocess.BTree;
import com.google.gson.Gson;

import java.util.Comparator;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.commons.flat.Rank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PostProcessVersionUUIDUpgrade {

	public static String VERSION_REFERENCES_PATH = "/content/fmdita/versionreferences";
	protected static final Logger log = LoggerFactory.getLogger(PostProcessVersionUUIDUpgrade.class);
	/*------------------------------------
	 /content/fmdita/versionreferences
		|-refs                       : BTree keyed by the guid. Property for a guid is the json of its version references
		|-guidToPath                 : BTree keyed by the guid. Property for a guid is its current path or a guid redirect
		|-pathToGuid                 : BTree keyed by the path. Property of the path is the guid
	-------------------------------------*/

	public static final String REFS="refs";
	public static final String PATH_TO_GUID="pathToGuid";
	public static final String GUID_TO_PATH="guidToPath";
	private static final String GUID_REDIRECT="guid_redirect:";

	/**
	 * Every BTree opened here uses these same child-node bounds and the natural String ordering
	 * below.
	 */
	private static final int MIN_CHILD_NODES = 10;
	private static final int MAX_CHILD_NODES = 20;
	private static final Gson gson = new Gson();
	private static final Comparator<String> order = Rank.comparableComparator();



	/**
	 * Treats an empty stored value the same as a missing one.
	 */
	private static String fixIdentifier(String id) {

		if(StringUtils.isEmpty(id)) {

			return null;

		}

		return id;

	}

	public static String getPathFromGUID(String guid, Session session) {

		return getPathFromGUID(guid, null, session, 0);

	}

	public static String getPathFromGUID(String guid,BTree guidbtree, Session session, int level) {

		//There can be a reference loop causing a stack overflow because two paths
		//may be using the same GUID generated randomly

		try
		{
			// level counts redirects followed; past 100 the lookup gives up with null, so a
			// redirect cycle such as G1 to G2 to G1 ends instead of overflowing the stack.
			if(level>100) {

				log.error("Critical Loop Error while fetching GUID "+guid+" recursively. Possible duplicate GUID generated randomly");

				return null;

			}
			// A caller that does many lookups passes its own tree in so it is not rebuilt each
			// time.
			if(guidbtree==null)

				guidbtree = new BTree(session.getNode(VERSION_REFERENCES_PATH).getNode(GUID_TO_PATH), MIN_CHILD_NODES, MAX_CHILD_NODES, order);

			Node keyNode = guidbtree.getBTreeNodeForKey(guid);

			String path = null;

			if (keyNode.hasProperty(guid))
				path = keyNode.getProperty(guid).getString();

			path=fixIdentifier(path);

			if (path == null)
				throw new Exception("GUID does not exist");

			//Check if it is a redirect path
			if (!path.startsWith(GUID_REDIRECT))
				return path;

			// A stored value of guid_redirect: followed by G2 continues the lookup with G2 at
			// level+1 on the same tree.
			path = path.replace(GUID_REDIRECT, "");

			return getPathFromGUID(path, guidbtree, session, level+1);

		}
		catch(Exception e)
		{
			log.warn("Unable to get path from GUID "+guid+" "+ e.getMessage());
		}
		return null;
	}

	public static String getGUIDFromPath(String path, BTree pathbtree, Session session) throws Exception {
		try {

			if (pathbtree == null)
				pathbtree = new BTree(session.getNode(VERSION_REFERENCES_PATH).getNode(PATH_TO_GUID), MIN_CHILD_NODES, MAX_CHILD_NODES, order);

			String pathKey = path;
			Node node = pathbtree.getBTreeNodeForKey(pathKey);
			String identifier = null;

			// The leaf node is found with the raw path, but the property is read under the key
			// BTree.fixKey returns for that path.
			String fixKey=BTree.fixKey(path);


			if (node.hasProperty(fixKey))
			{
				identifier = node.getProperty(fixKey).getString();
				identifier = fixIdentifier(identifier);
			}

			if (identifier == null)
			{
				throw new Exception("No path mapped");
			}

			return identifier;
		}

		catch(Exception e)
		{
			log.error("Unable to get GUID from GUID-path mapping for path " + path + " " + e.getMessage());
		}


		return null;
	}



	/**
	 * Patches the given DitaDoc's DOM in place and returns the same object, or returns it
	 * unpatched when the version has no mapping.
	 */
	public static DitaDoc applyUUIDVersionMapping(DitaDoc ditadoc,Version ver) throws Exception {
		Session session=ver.getSession();
		String path = ditadoc.getDocPath();

		Node node=session.getNode(path);
		if(!node.isNodeType("mix:referenceable"))
		{
			throw new Exception("Unable to fetch uuid version mapping. Path " + path + " does not have uuid property ");
		}

		if (path == null)
		{
			throw new Exception("Unable to fetch uuid version mapping. DitaDoc docpath is null for " + ver.getPath());
		}


		Node root=session.getNode(VERSION_REFERENCES_PATH);

		Comparator<String> order = Rank.comparableComparator();


		BTree refsbtree=new BTree(root.getNode(REFS),MIN_CHILD_NODES ,MAX_CHILD_NODES , order);

		BTree guidbtree=new BTree(root.getNode(GUID_TO_PATH),MIN_CHILD_NODES ,MAX_CHILD_NODES , order);

		BTree pathbtree=new BTree(root.getNode(PATH_TO_GUID),MIN_CHILD_NODES ,MAX_CHILD_NODES , order);

		Property prop=null;

		// Only a RepositoryException leads to the unpatched return; a null GUID throws a plain
		// Exception that escapes to the caller.
		try{

			String guid=getGUIDFromPath(path,pathbtree,session);

			if(guid==null) {

				throw new Exception("Unable to get GUID from path");

			}

			prop = refsbtree.getProperty(guid);

		}catch(RepositoryException e)
		{
			log.warn("No UUID Mapping found for " + path + ". Returning unpatched ditadoc " + e.getMessage());
			return ditadoc;
		}

		VersionReferences vrefs = gson.fromJson(prop.getString(), VersionReferences.class);

		// The version is matched by identifier first, then by name, then by jcr:uuid; no match
		// gives null.
		VersionReference vref=getVersionReferences(ver,vrefs);
		if(vref==null)
		{

			log.warn("Version " + ver.getPath() + " not found in UUID mapping for path " + path + ". Returning unpatched ditadoc");
			return ditadoc;
		}

		Document doc = ditadoc.getDocument();
		// DOM getAttribute returns an empty string for an absent attribute, so an element with
		// only one of these skips the other at the blank check.
		final String[] ATTS = {"href","conref"};

		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList nodelist = (NodeList) xpath.compile("//*[@href or @conref]").evaluate(doc, XPathConstants.NODESET);

		for (int i = 0; i < nodelist.getLength(); i++)
		{

			Element el = (Element) nodelist.item(i);

			for (String attr : ATTS)
			{

				String href = el.getAttribute(attr);
				// The fragment is split off for the lookup and appended again afterwards: for
				// topics/a.dita#t1/p2 the key is topics/a.dita and #t1/p2 is kept.
				int index = href.indexOf("#");

				String _href = href;
				if (index != -1)
				{
					_href = href.substring(0,index);
				}

				if (_href.trim().length() == 0)
					continue;

					// The keys are the link texts without fragment, as written in this version.
					String guid = vref.refs.get(_href);

					if (guid == null) {

						log.warn("Missing UUID for reference " + href);
						continue;

					}

					String guidpath=null;

					try {
						guidpath = getPathFromGUID(guid, guidbtree, session,0);

						if(guidpath==null) {

							throw new Exception("GUID property is empty");

						}

					}catch (Exception e)
					{
						log.warn("Unable to get GUID " + guid + " for path " + ver.getPath() + " due to " + e.getMessage());
						continue;
					}

					// The new value is the path from the document's folder to the target's current
					// path, with backslashes turned into forward slashes.
					_href = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(FilenameUtils.getFullPathNoEndSeparator(path), guidpath));
					el.setAttribute(attr, index==-1 ? _href : _href + href.substring(index));

			}
		}

		return ditadoc;
	}

	/**
	 * Returns null when no key matches, and the caller then returns the document unpatched.
	 */
	private static VersionReference getVersionReferences(Version version, VersionReferences versionReferences) throws RepositoryException {

		String key;

		if (version.getIdentifier() != null && versionReferences.refMap.containsKey(version.getIdentifier()))

			key = version.getIdentifier();

		else if (version.getName() != null && versionReferences.refMap.containsKey(version.getName()))


			key = version.getName();

		else if (versionReferences.refMap.containsKey(version.getProperty("jcr:uuid").getString()))

			key = version.getProperty("jcr:uuid").getString();

		else
			return null;

		return versionReferences.refMap.get(key);

	}
}
