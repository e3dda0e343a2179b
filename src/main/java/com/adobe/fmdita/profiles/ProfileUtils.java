package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.EncodeUtil;
import com.adobe.fmdita.common.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Value;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class ProfileUtils {
	//Logger
	private static final Logger log = LoggerFactory.getLogger(ProfileUtils.class.getName());

	/*
	 * This method concatenates the provided URIs into a URI and refactors the '/'
	 */
	public static URI concat(URI uri1, URI uri2) throws Exception{
		return concat(uri1.toString(), uri2.toString());
	}
	/**
	 * This method concatenates the provided URI and relativePath into a URI
	 * @param uri
	 * @param rel
	 * @return
	 * @throws Exception
	 */
	public static URI concat(URI uri, String rel) throws Exception{
		// Only this overload passes the relative part through EncodeUtil.escapePath. The URI
		// overload joins the two string forms as they are.
		return concat(uri.toString(), EncodeUtil.escapePath(rel));
	}

	/**
	 * This method concatenates the provided strings into a URI and refactors the '/'
	 */
	public static URI concat(String base, String suffix) throws Exception{
		// Joins with exactly one slash between the parts. For example, "file:/tmp/s/" + "/a.xml"
		// and "file:/tmp/s" + "a.xml" both give "file:/tmp/s/a.xml". An empty suffix on a base
		// without a slash adds a trailing "/".
		if(base.endsWith("/"))
		{
			if(suffix.startsWith("/"))
				base += suffix.substring(1);
			else
				base += suffix;
		}
		else
		{
			if(!suffix.startsWith("/"))
				base += "/" + suffix;
			else
				base += suffix;
		}


		return new URI(base);
	}

	/**
	 * This method creates a local copy of the catalog on disk under the "folder"
	 * @param cNode
	 * @param folder
	 * @return URI of copied catalog
	 * @throws Exception
	 */
	public static URI preProcessCatalog(Node cNode, URI folder) throws Exception{
		String catalog = null;
		// The result is taken from the original node path before cNode may be replaced by its
		// parent. So it points at the catalog file itself, while the whole containing folder is
		// copied.
		URI result = concat(folder, cNode.getPath());
		if(!isFolder(cNode))
			cNode = cNode.getParent();

		catalog = cNode.getPath();

		URI out_folder = concat(folder, catalog);
		new File(out_folder).mkdirs();
		// Files land at out_folder plus the path below the catalog folder. For folder
		// "file:/tmp/schema-p/" and node /a/cat/catalog.xml, the file goes to
		// file:/tmp/schema-p/a/cat/catalog.xml, which equals result.
		copyDirToDisk(cNode, catalog, out_folder);

		return result;
	}

	/**
	 * Generate the group catalog such that it collects all the member catalogs into a common resource for resolution
	 * @return URI for the generated catalog
	 */
	public static URI generateGroupCatalog(URI[] catalog_list, URI folder) throws Exception{
		// An empty list writes nothing and returns null.
		if(catalog_list.length == 0)
			return null;

		URI out_catalog = concat(folder, "catalog-group.xml");
		final PrintWriter pw = new PrintWriter(new File(out_catalog), "UTF-8");

		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");

		// Each member catalog is chained through nextCatalog in the given order.
		for(URI catalog: catalog_list){
			pw.println("<nextCatalog catalog=\"" + catalog.toString() + "\"/>");
		}

		pw.println("</catalog>");
		pw.flush();
		pw.close();

		return out_catalog;
	}

	/**
	 * Generate a global catalog for resolving system and relative uri dependencies in suffix form
	 * @param files
	 * @param folder
	 * @return URI for the generated catalog
	 * @throws Exception
	 */
	public static URI generateSystemCatalog(Collection<File> files, URI folder) throws Exception{
		Path file_path;
		String filename;
		Map<String, List<Path>> pathMap = new HashMap<>();

		for(File file: files){
			filename = file.getName();
			file_path = new Path(file.toURI());

			// Files are grouped by bare file name. Each earlier entry with the same name has
			// transform called with the newcomer before the newcomer is added. The newest entry is
			// never transformed in this loop.
			if(!pathMap.containsKey(filename))
				pathMap.put(filename, new ArrayList<Path>());

			List<Path> paths = pathMap.get(filename);

			for(Iterator<Path> itr = paths.iterator(); itr.hasNext();)
				itr.next().transform(file_path);

			paths.add(file_path);
		}

		URI global_uri = concat(folder, "catalog-system.xml");
		final PrintWriter pw = new PrintWriter(new File(global_uri), "UTF-8");

		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog xmlns=\"urn:oasis:names:tc:entity:xmlns:xml:catalog\">");

		// HashMap iteration order, so the order of entries in the catalog is unspecified.
		for(Iterator<String> keys = pathMap.keySet().iterator(); keys.hasNext();){
			List<Path> paths = pathMap.get(keys.next());

			for(Iterator<Path> itr = paths.iterator(); itr.hasNext();){
				Path p = itr.next();
				// Each file gets matching systemSuffix and uriSuffix entries, so both system
				// identifiers and URI references ending in that suffix map to the local copy.
				pw.println(String.format("<systemSuffix systemIdSuffix=\"%s\" uri=\"%s\"/>", p.generateSuffix(), p.uri.toString()));
				pw.println(String.format("<uriSuffix uriSuffix=\"%s\" uri=\"%s\"/>", p.generateSuffix(), p.uri.toString()));
			}
		}

		pw.println("</catalog>");
		pw.flush();
		pw.close();

		return global_uri;
	}


	public static Document parse(URI catalog) throws Exception {
		File file = new File(catalog);
		if(!file.exists()){
			throw new Exception("File " + catalog + " doesn't exist");
		}

		DocumentBuilderFactory builderFactory =	DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		// External general entities are not expanded when parsing the catalog.
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder builder = null;

		builder  = builderFactory.newDocumentBuilder();
		Document document =  builder.parse(new FileInputStream(file));

		return document;
	}

	/**
	 * Expand environment and system variables in path
	 * @param path
	 * @return expanded path
	 */
	public static String expandVars(String path) {
		// Environment variables are expanded before system properties.
		String temp = new String(path);
		temp = PathUtils.expandEnvironmentVars(temp, null);
		temp = PathUtils.expandSystemProperties(temp);
		return temp;
	}

	/**
	 * Serialize the DOM model to the path specified by catalog (Note: ensure that the file already exists. The location must exist.)
	 * @param catalog
	 * @param document
	 * @throws Exception
	 */
	public static void serializeDom(URI catalog, Document document) throws Exception {

		File file = new File(catalog);
		// The file must already exist. FileOutputStream below truncates it, and the serialized DOM
		// replaces its whole content.
		if(!file.exists()){
			throw new Exception("File " + catalog + " doesn't exist");
		}

		DOMImplementationLS domImplementationLS = (DOMImplementationLS)document.getImplementation().getFeature("LS", "3.0");
		LSOutput lsOutput = domImplementationLS.createLSOutput();

		OutputStream os = new FileOutputStream(file);
		lsOutput.setByteStream(os);

		lsOutput.setEncoding("UTF-8");
		LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
		// Pretty printing rewrites the whitespace of the written document.
		lsSerializer.getDomConfig().setParameter("format-pretty-print", true);
		lsSerializer.write(document, lsOutput);

		os.flush();
		os.close();
	}

	/**
	 * Create a local copy of all the files in the topNode
	 * @param topNode
	 * @param folder
	 * @throws Exception
	 */
	public static void copyDirToDisk(Node topNode, String base_path, URI folder) throws Exception{
		for(NodeIterator itr = topNode.getNodes(); itr.hasNext();){
			Node node = itr.nextNode();

			if(isFolder(node)){
				copyDirToDisk(node, base_path, folder);
			}else{
				// jcr:content nodes are skipped here because their binary is read through the
				// parent node below.
				if(node.getPath().endsWith("jcr:content"))
					continue;
				// Examine if the content of a node is of type nt:file or dam:Asset
				InputStream content = null;
				Node contentNode = null;
				try{
					// Two layouts are read: an nt:file style node with jcr:content/jcr:data, or an
					// asset whose binary sits in the original rendition. Any other node is logged
					// and skipped.
					if( node.hasNode("jcr:content") &&
							node.getNode("jcr:content").hasProperty("jcr:data")){
						contentNode = node.getNode("jcr:content");
					}else if(node.hasNode("jcr:content/renditions/original/jcr:content")){
						contentNode = node.getNode("jcr:content/renditions/original/jcr:content");
					}else{
						log.warn("Unable to get binary stream for " + node.getPath() + ". Skipping it");
						continue;
					}

					content = contentNode.getProperty("jcr:data").getBinary().getStream();
					// Strips base_path from the node path, leaving the part below the catalog
					// folder.
					String relPath = node.getPath().replace(base_path, "");
					URI diskPath = concat(folder, relPath);

					new File(diskPath).getParentFile().mkdirs();
					// Files.copy without options throws if the target file already exists.
					Files.copy(content, Paths.get(diskPath));
				}finally{
					if(content != null){
						content.close();
					}
				}
			}
		}
	}

	public static void cleanUp(String path){
		try{
			File folder = new File(path);
			if(folder.exists()){
				// Failures are only logged, never thrown to the caller.
				FileUtils.deleteDirectory(folder);
			}
		}catch(Exception e){
			log.warn("Error: Unable to delete directory {}", path, e);
		}
	}

	public static boolean isFolder(Node node)throws Exception{
		String primaryType = node.getProperty("jcr:primaryType").getString();
		// Only these three types count as folders. Every other node is treated as a file.
		return primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder") ;
	}

	/**
	 * Drops null and empty values and keeps the order of the rest. For example, ["a", "", "b"]
	 * gives ["a", "b"].
	 */
	public static String[] convertToArray(Value[] values) throws Exception{
		String[] vals = new String[values.length];
		int count = 0;
		for(int i=0; i<values.length; i++){
			String val = values[i].getString();
			if(val == null || val.isEmpty())
				continue;

			vals[count] = values[i].getString();
			count++;
		}

		if(count < values.length){
			String[] temp = new String[count];
			System.arraycopy(vals, 0, temp, 0, count);
			vals = temp;
		}

		return vals;
	}
}
