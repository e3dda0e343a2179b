/*
 * Builds and holds the catalog setup that profiles share for XML resolution and validation.
 * execute copies each configured repository catalog folder to a new local directory and writes a
 * group catalog that chains them. When syscatalog is set, it also writes a suffix-based catalog
 * over every copied file, then wraps the catalogs in the resolver that the parser factories
 * require. Failures are appended to errors instead of being thrown. Profiles attach with
 * addDependent and detach with removeDependent. buildFromNode and serializeToNode read and write
 * the configuration under a repository node named schema.
 */
package com.adobe.fmdita.profiles;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.SAXException;

public class SchemaContext {
	public String[] catalogs;
	public boolean syscatalog;

	//Transient/derived properties
	public transient CatalogResolver catalogResolver = null;

	//Service properties
	private String folder = null;
	public String errors = "";

	/**
	 * Lazily cached; see hash.
	 */
	private Integer hashCode;

	//Processing
	public int dependencyCount = -1; // -1 indicates that context hasn't been built yet
	public boolean isBuilt = false;

	public Integer hash(){
		if(hashCode == null){
			// Computed once, so later changes to catalogs or syscatalog do not change the cached
			// value.
			hashCode = Objects.hash(Arrays.deepHashCode(catalogs), syscatalog);
		}

		return hashCode;
	}

	/**
	 * Throws through getResolver unless execute has produced a resolver.
	 */
	public DomParser getParser()throws SAXException, ParserConfigurationException{
		DomParser parser = new DomParser();
		parser.setValidating(getResolver());
		return parser;
	}

	public DomParser getNonValidatingParser()throws SAXException, ParserConfigurationException{
		DomParser parser = new DomParser();
		parser.setNonValidating();
		return parser;
	}

	public SaxParser getSaxParser() throws SAXException, ParserConfigurationException{
		SaxParser parser = new SaxParser();
		parser.setValidating(getResolver());
		return parser;
	}

	public XMLCatalogResolver getResolver()throws SAXException{
		if(catalogResolver == null)
			throw new SAXException("Resolver has not been set. Check the profile properties");

		return catalogResolver;
	}

	public void execute(String root, String profileId, Session session){
		// Set before any work, so a failed build still counts as built, with one dependency.
		dependencyCount = 1;
		isBuilt = true;

		try{
			List<URI> processed_list = new ArrayList<URI>();
			String dirName = "schema-"+ profileId;
			// createDirectory fails if the directory already exists, for example on a second
			// execute for the same profileId; the outer catch records it and no resolver is set.
			File LOCAL_BASE_DIR = Files.createDirectory(Paths.get(root).resolve(dirName)).toFile();
			folder = LOCAL_BASE_DIR.getAbsolutePath();

			//Pre-process catalog
			for(int i=0; i<catalogs.length; i++){
				String catalog = catalogs[i].trim();
				URI catalogURI =  null;

				// Entries that are blank after trimming are ignored.
				if(catalog.length() == 0)
					continue;
				try{
					Node node = session.getNode(catalog);
					catalogURI = ProfileUtils.preProcessCatalog(node, LOCAL_BASE_DIR.toURI());
					processed_list.add(catalogURI);
				}catch(Exception e){
					errors += String.format("Failed to process catalog %s - skipping it %s",catalog, e);
				}
			}

			if(processed_list.isEmpty()){
				// The resolver stays null here, so every parser getter throws.
				errors += "No valid catalog entry found";
				return;
			}

			//Generate the profile's group catalog
			URI group_catalog = ProfileUtils.generateGroupCatalog(processed_list.toArray(new URI[processed_list.size()]), LOCAL_BASE_DIR.toURI());
			URI globalCatalogURI =  null;

			//Generate the global catalog for resolving system and relative dependencies
			if(syscatalog){
				try{
					// With null extensions and recursion, this lists every file under the
					// directory, including the group catalog just written.
					Collection<File> files = FileUtils.listFiles(LOCAL_BASE_DIR, null, true);
					globalCatalogURI = ProfileUtils.generateSystemCatalog(files, LOCAL_BASE_DIR.toURI());
					processed_list.add(0, globalCatalogURI);
				}catch(Exception e){
					errors += String.format("Failed to generate system catalog for %s - skipping it %s", LOCAL_BASE_DIR, e);
				}
			}

			// The system catalog is listed after the group catalog.
			if(syscatalog && globalCatalogURI != null)
				catalogResolver = new CatalogResolver(new String[]{group_catalog.toString(), globalCatalogURI.toString()}, true);
			else
				catalogResolver = new CatalogResolver(new String[]{group_catalog.toString()}, true);

		}catch(Exception e){
			errors += e;
		}
	}

	/**
	 * Notifies the schema context which profile is dependent on it
	 * @param profile
	 */
	public void addDependent(Profile profile){
		// After execute the count is 1. Adding two profiles raises it to 3, and removing both
		// brings it back to 1.
		dependencyCount++;
		profile.schema = this;
	}

	/**
	 * Notifies the schema context which profile was dependent on it is gone
	 */
	public void removeDependent(){
		dependencyCount--;
		// Deletes the local directory only when the count reaches exactly zero.
		if(dependencyCount == 0)
			cleanUp();
	}

	public void buildFromNode(Node node)throws Exception{
		// convertToArray drops null and empty values.
		catalogs = ProfileUtils.convertToArray(node.getProperty("catalogs").getValues());
		syscatalog = node.getProperty("syscatalog").getBoolean();

		if(node.hasProperty("folder"))
			folder = node.getProperty("folder").getString();

		// Unlike folder, catalogs, syscatalog and errors must exist on the node.
		errors = node.getProperty("errors").getString();
	}

	void serializeToNode(Node root)throws Exception{
		Node node = JcrUtils.getOrAddNode(root, "schema");

		node.setProperty("catalogs", catalogs);
		node.setProperty("syscatalog", syscatalog);

		// In JCR, setting a null value removes the property, which matches folder being optional
		// when read back.
		node.setProperty("folder", folder);

		node.setProperty("errors", errors);

		// Saves every pending change in the node's session.
		node.getSession().save();
	}

	public void cleanUp(){
		try{
			//Delete the schemaPath, catalog resolver
			if(folder != null && folder.trim().length()>0){
				ProfileUtils.cleanUp(folder);
				folder = null;
				if(catalogResolver != null)
					catalogResolver = null;
			}
		}catch(Exception e){
			errors += e;
		}
	}
}
