/*
 * Exports a DITA map and the files it references from the JCR repository into a new timestamped
 * folder under the Sling home directory, together with the schema files that were read while
 * parsing. execute creates the folder with "dtd" and "content" subfolders and reads the map's
 * profile for its schema folder and catalog resolver. It then calls extractFullDependencies, which
 * walks references breadth-first, optionally pins each path to a baseline version, and hands each
 * file to extractFileToDisk and copyFileToDisk. DITA files get their DOCTYPE and entity system ids
 * rewritten to point relatively into the exported dtd folder. In flat or UUID mode their href and
 * conref values are also renamed to the on-disk names held in a shared uniqueNameMap.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.profiles.CatalogResolver;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class ExportDitamap {

	/**
	 * Repository session used for every node lookup, resource read and UUID lookup during the
	 * export.
	 */
	private final Session session;
	private final String ditamapPath;
	/**
	 * Baseline identifier; null means every file is exported in its current state instead of a
	 * pinned version.
	 */
	private final String baseline;
    /**
     * When true, every exported file is written directly into the content folder under a unique
     * name, and references inside DITA files are rewritten to those names.
     */
    private final boolean flatFS;
    /**
     * Passed unchanged to BaselineUtils.getBaselineNode when the baseline node is looked up.
     */
    private final boolean isName;
	
	private static final Logger LOG=LoggerFactory.getLogger(ExportDitamap.class);

    /**
     * Nested-folder export; both flatFS and isName default to false.
     */
    public ExportDitamap( String ditamapPath, String baseline, Session session) {
		
    	    this.ditamapPath = ditamapPath;
    	    this.session = session;
    	    this.baseline = baseline;
    	    this.flatFS = false;
    	    this.isName = false;
	}

    /**
     * Lets the caller choose flat output; isName stays false.
     */
    public ExportDitamap( String ditamapPath, String baseline, Session session, boolean flatFS) {
		
	this.ditamapPath = ditamapPath;
	this.session = session;
	this.baseline = baseline;
	this.flatFS = flatFS;
	this.isName = false;

    }

    public ExportDitamap( String ditamapPath, String baseline, Session session, boolean flatFS, boolean isName) {
		
    	    this.ditamapPath = ditamapPath;
    	    this.session = session;
    	    this.baseline = baseline;
    	    this.flatFS = flatFS;
    	    this.isName = isName;

    }
	
	/**
	 * Returns the export root, which holds "dtd" for schema files and "content" for the map and
	 * its dependencies; the caller owns the folder afterwards.
	 */
	public Path execute() throws RepositoryException, IOException {
		String fileName = FilenameUtils.getBaseName(ditamapPath);
		// The Timestamp round trip yields the same number as currentTimeMillis, so the folder name
		// is e.g. mapexport_guide_1700000000000 for a map named guide.ditamap.
		String timeStamp = Long.toString(new Timestamp(System.currentTimeMillis()).getTime());
		String folderName = MessageFormat.format("mapexport_{0}_{1}", fileName, timeStamp);
        // Files.createDirectory throws if the folder already exists, so two exports of the same
        // map started in the same millisecond fail rather than share a folder.
        File tempDir = Files.createDirectory(Paths.get(UtilConstants.SLING_HOME).resolve(folderName)).toFile();

        // Start from an empty directory; a failed delete is only logged
        try {
            if(tempDir.exists())
                org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
        } catch (IOException e) {
            LOG.warn("Unable to delete directory {} completely. May result in incorrect output", tempDir.getAbsolutePath(), e);
        }
        
        // Recreates the folder after the delete above, because the subfolders below are created
        // inside it.
        tempDir.mkdirs();
        
        try {
		// Fills the static rendition maps that extractFileToDisk reads when choosing which
		// rendition of an image to export.
		RenditionMapping.initializeMap(session);
		
		File schema = new File(FilenameUtils.concat(tempDir.getAbsolutePath(), "dtd"));
		File content = new File(FilenameUtils.concat(tempDir.getAbsolutePath(), "content"));
		
		schema.mkdirs();
		content.mkdirs();
		
		Profile profileInfo = ProfileService.getProfileByPath(ditamapPath, session);
		// The profile node carries the repository-side schema folder, which is needed to turn
		// resolved schema URIs into paths relative to it.
		Node profile = session.getNode("/var/dxml/profiles/"+profileInfo.id);
		CatalogResolver resolver = profileInfo.schema.catalogResolver;
		
		// oldbasedtdpath is the schema folder that catalog lookups resolve into; newbasedtdpath is
		// its copy inside the export, where rewritten system ids must point.
		String oldbasedtdpath = profile.getNode("schema").getProperty("folder").getString();
		String newbasedtdpath = schema.getAbsolutePath();
		extractFullDependencies(ditamapPath, content.getAbsolutePath(), baseline, schema, newbasedtdpath, oldbasedtdpath, resolver, session);
        } catch (RepositoryException e) {
            org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
            throw e;
        }
		return tempDir.toPath();
    }

	/**
	 * Copies each schema URI collected during parsing to the same relative spot under extractpath,
	 * e.g. file:/schemas/dita/base/dtd/topic.dtd with basedtdpath /schemas/dita lands at
	 * dtd/base/dtd/topic.dtd. Missing or outside entries are skipped with a warning, and a failure
	 * on one entry is logged without stopping the others.
	 */
	private void extractSchemaToDisk(String basedtdpath, Set<String> stores, File extractpath)
	{
		stores.stream().forEach(store -> {
			File path;
			try {
				path = new File(new URI(store));
				if(path.exists()) {
					if(!isInsideFolder(new File(basedtdpath), path)) {
						LOG.warn("Ignoring {} because it is outside the schema folder {}", path, basedtdpath);
						return;
					}
					String rel = PathUtils.getRelativePath(basedtdpath, path.getAbsolutePath());
					File relfile = new File(FilenameUtils.concat(extractpath.getAbsolutePath(), rel));
					if(path.isDirectory())
						org.apache.commons.io.FileUtils.copyDirectory(path, relfile);
					else
						org.apache.commons.io.FileUtils.copyFile(path, relfile);
				}
				else {
					LOG.warn("Ignoring {} because it does not exist", path);
				}
			} catch(Exception e) {
				LOG.error(e.getMessage());
			}
			
		});
	}

	/**
	 * Both paths are canonicalized first, so ".." segments and symbolic links are resolved before
	 * comparing; Path.startsWith matches whole name elements, so /a/bc is not inside /a/b.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		Path basePath = base.getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(basePath);
	}
	
	/**
	 * Discovers the dependency set breadth-first from rootDocument, copies the collected schema
	 * files, picks on-disk names for flat or UUID mode, and then writes every dependency under
	 * tempPath. A document that fails to load or parse is logged and skipped, so its own
	 * references are never followed.
	 */
	private void extractFullDependencies(String rootDocument, String tempPath, String baselineName, File schema, String newbasedtdpath, String oldbasedtdpath, CatalogResolver resolver, Session session)
		throws RepositoryException {
		// Repository path to node for every document and reference found; used only to compute the
		// deepest common ancestor of the export.
		Map<String, Node> retList = new HashMap<>();
		// Repository path to the path its content is read from: the baseline version path when the
		// file is pinned, else the path itself.
		HashMap<String, String> depMap = new HashMap<>();
		// Marks documents already queued, so each DITA file is parsed once and reference cycles
		// end.
		Map<String, Boolean> guard = new HashMap<>();
		ArrayDeque<String> documents = new ArrayDeque<>();
		// File path without fragment to a semicolon-joined list of the files that reference it.
		HashMap<String, String> referrerMap = new HashMap<>();
		// key = path, value = charset
		HashMap<String, String> encodingMap = new HashMap<>();
		// Filled from the baseline; maps a repository path to the path of its pinned version.
		HashMap<String, String> refVersions = new HashMap<>();
        // Maps repository paths to the file names used on disk
        HashMap<String, String> uniqueNameMap = new HashMap<>();
		boolean useBaseline = false;
		try{
			useBaseline = this.baseline != null;
			getRefVersionsFromBaseline(refVersions);
		} catch(RepositoryException ex){
			LOG.error("Failed while getting referenced versions for baseline: " + this.baseline + "with error: ", ex);
			throw ex;
		}
		Set<String> images = new HashSet<>();
		Set<String> stores = new HashSet<>();
		ProfileCache cache = new ProfileCache();
		
		// Parser hook that records every schema file it resolves in stores, so extractSchemaToDisk
		// can copy exactly those files.
		EntityResolver2 resolver2 = new EntityResolver2() {
			
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return null;
			}
			
			@Override
			public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
				return null;
			}
			
			@Override
			public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
					throws SAXException, IOException {
				// A catalog hit is recorded by its system id; otherwise the system id is resolved
				// against baseURI, e.g. base file:/s/topic.dtd with system id common.mod gives
				// file:/s/common.mod, and is recorded only if that file exists.
				InputSource is = resolver.resolveEntity(name, publicId, baseURI, systemId);
				if(is != null && is.getSystemId() != null)
					stores.add(is.getSystemId());
				else {
					try {
						File file;
						if(baseURI != null)
							file = new File(new URI(baseURI).resolve(systemId));
						else
							file = new File(new URI(systemId));
						if(!file.exists())
							throw new Exception("File does not exist");
						
						stores.add(file.toURI().toString());
						is = new InputSource(file.toURI().toString());
					} catch(Exception e) {
						LOG.warn("Ignoring schema file {} due to {}", baseURI + systemId, e.getMessage());
					}
				}
				
				// When both lookups fail, the catalog's result, possibly null, is returned
				// unchanged.
				return is;
			}
		};
		
		// The root is marked in guard up front so a reference back to it does not queue it a
		// second time.
		documents.add(rootDocument);
		guard.put(rootDocument, true);

	    	ResourceFactory resFac = ResourceFactory.getInstance(session);
        while(documents.peek() != null) {
			String docPath = documents.poll();
			String encoding;
			List<Reference> references;
			try {
				Node docNode = session.getNode(docPath);
				com.adobe.fmdita.uuid.Reference uRef = ReferenceFactory.getInstance().getReference(null, docPath);
				JcrResource res = uRef.accept(resFac);
				if(res == null) {
					// Turns a missing resource into an exception so the catch below logs it and
					// skips the document.
					throw new PathNotFoundException("Unable to get resource for "+ docPath);
				}

				retList.putIfAbsent(docPath, docNode);

				// The baseline version is used when the path is pinned, otherwise the live node.
				String versionPath = refVersions.containsKey(docPath) ? refVersions.get(docPath) : docPath;
				depMap.putIfAbsent(docPath, versionPath);

				// The parser comes from the per-export ProfileCache for this node and is given the
				// collecting resolver, so schema files read while parsing end up in stores.
				DomParser parser = cache.getDomParserFromNode(docNode);
				parser.setEntityResolver(resolver2);

				// Outside UUID mode the content is read from the versionPath node; in UUID mode it
				// is read through the resource, as a version stream when pinned to a version whose
				// parent is the Version node.
				InputStreamReader reader = new JcrInputStreamReader(session.getNode(versionPath));

				DitaDoc ditaDoc = null;
				if(!Environment.isUUID()){
					ditaDoc = new DitaDoc(reader.read(), parser);
				} else{
					if (versionPath.equals(docPath)) {
						ditaDoc = new DitaDoc(res.readResourceAsStream(), parser);
					} else {
						ditaDoc = new DitaDoc(res.readVersionAsStream((Version) session.getNode(versionPath).getParent()), parser);
					}
				}

				encoding = ditaDoc.getEncoding();
				// Keyed by versionPath because extractFileToDisk later looks the encoding up by
				// the path it read from.
				encodingMap.put(versionPath, encoding);

				// For a pinned older version, references come from PostProcessVersion rather than
				// from parsing; video and audio paths are typed DATA and everything else HREF.
				if(useBaseline && !versionPath.equals(docPath)) {
					references = new ArrayList<>();
					Version ver = (Version) session.getNode(versionPath).getParent();
					List<Node> nodes = PostProcessVersion.getReferences(ver, docNode);
					for(Node node1 : nodes) {
						com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, node1.getPath());
						String path = ref.getNode(session).getPath();
						if(!FileUtils.isVideoFileExtension(path) && !FileUtils.isAudioFileExtension(path)) {
							references.add(new Reference(path, Reference.ReferenceType.HREF));
						} else {
							references.add(new Reference(path, Reference.ReferenceType.DATA));
						}
					}
				} else {
					references = ditaDoc.getReferences(true);
				}

				// Image hrefs, resolved against the document, mark the targets that
				// extractFileToDisk exports through a rendition rather than the original binary.
				ditaDoc.getReferences(e -> e.getAttribute("class").contains("topic/image"), false).stream().forEach(ref -> {
				try {
					if (ref.getType().equals(Reference.ReferenceType.HREF))
					images.add(PathUtils.getResolvedRelativePath(docNode, ref.getValue()));
				} catch (Exception e) {
					LOG.error("Ignoring image {}. Exception: {}", ref.getValue(), e.getMessage());
				}
				});

				// Object elements contribute their data references, such as videos, to the same
				// set.
				ditaDoc.getReferences(e -> e.getAttribute("class").contains("topic/object"), true).stream().forEach(ref -> {
				try {
					if (ref.getType().equals(Reference.ReferenceType.DATA))
					images.add(PathUtils.getResolvedRelativePath(docNode, ref.getValue()));
				} catch (Exception e) {
					LOG.error("Ignoring video {}. Exception: {}", ref.getValue(), e.getMessage());
				}
				});
			}
			catch (Exception ex) {
				LOG.error("Failed to parse document {}. Exception: {}", docPath, ex.getMessage());
				continue;
			}

				// Key-based references and web URLs are not files in the repository and are not
				// exported.
				references.stream()
				.filter(reference -> !reference.isKeyBased())
				.filter(reference -> !PathUtils.isWebUrl(reference.getValue()))
				.forEach(reference -> {
					String refValue = PathUtils.getURLWithoutBookmark(reference.getValue());
					// A reference that is only a fragment, such as "#section1", is blank after the
					// bookmark is stripped and is skipped.
					if(StringUtils.isBlank(refValue)) {
						return;
					}
					try {
						// Decoded with the referring document's encoding, so "my%20topic.dita"
						// becomes "my topic.dita", then made absolute against docPath.
						refValue = URLDecoder.decode(refValue, encoding);
						if(!PathUtils.isAbsolutePath(refValue)) {
							refValue = PathUtils.getAbsolutePath(docPath, refValue);
						}
						if (refValue == null) {
							LOG.warn("Skipping invalid reference {}",reference.getValue());
							return;
						}
						// getNode throws for a missing target; the catch logs it and the reference
						// adds nothing, so nothing is queued for it.
						retList.putIfAbsent(refValue,session.getNode(refValue));
						String refVersionPath = refVersions.containsKey(refValue) ? refVersions.get(refValue) : refValue;
						depMap.putIfAbsent(refValue, refVersionPath);
						// Fragments are cut from both paths so referrers are tracked per file,
						// e.g. /a/t.dita#x becomes /a/t.dita.
						int endIndex = docPath.contains("#") ? docPath.indexOf("#") : docPath.length();
						String docPathFile = docPath.substring(0, endIndex);
						endIndex = refValue.contains("#") ? refValue.indexOf("#") : refValue.length();
						String refFile = refValue.substring(0, endIndex);
						if(referrerMap.containsKey(refFile)) {
							String dependentOf = referrerMap.get(refFile);
							if(!dependentOf.contains(docPathFile)) {
								dependentOf = dependentOf.concat(";");
								dependentOf = dependentOf.concat(docPathFile);
								referrerMap.put(refFile, dependentOf);
							}
						} else {
							referrerMap.put(refFile, docPathFile);
						}
						String extension = FilenameUtils.getExtension(refValue).toLowerCase();

						// Only DITA files are parsed for further references; images and other
						// files are copied but not scanned.
						if((XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) && !guard.containsKey(refValue)) {
							documents.add(refValue);
							guard.put(refValue, true);
						} 

					} catch (RepositoryException ex) {
						LOG.error("Could not obtain Node reference to {} while collecting full dependencies. {}", refValue,
								ex.getMessage());
					} catch (UnsupportedEncodingException ex) {
						LOG.error("Could not decode href attribute value: {}. {}", refValue, ex.getMessage()); 
					}
				});
        }
        
        String commonAncestor;

		try {
			// Returning here leaves the export folder with no content or schema files.
			commonAncestor = findDeepestCommonAncestor(retList.values().stream().collect(Collectors.toList()));
		} catch (RepositoryException e) {
			LOG.error("Could not find common ancestor", e.getMessage());
			return;
		}
		// Schema files are copied before content so the dtd tree exists when system ids are
		// rewritten to point into it.
		extractSchemaToDisk(oldbasedtdpath, stores, schema);
        if(!Environment.isUUID()) {
          // Without flatFS and outside UUID mode uniqueNameMap stays empty, and files keep their
          // repository names and folders.
          if(flatFS) {
  		Set<String> filenames = new HashSet<>();
      	// Names are compared case-insensitively and clashes get a counter, e.g. /a/X.dita and
      	// /b/x.dita give x.dita and x_2.dita, and a third X.dita tries X_2.dita, then X_2_3.dita.
      	// Which file keeps the plain name follows HashMap order.
      	depMap.keySet().forEach(ref -> {
      		String filename = FilenameUtils.getName(ref);
      		int counter = 2;
      		while(filenames.contains(filename.toLowerCase())) {
    	  		String extension = FilenameUtils.getExtension(filename);
    	  		if(!StringUtils.isEmpty(extension)) {
    	  			filename = FilenameUtils.getBaseName(filename) + "_" + Integer.toString(counter) + "." + extension;
    	  		} else {
    	  			// A name without an extension gets the counter appended directly, e.g. README
    	  			// becomes README2.
    	  			filename = FilenameUtils.getBaseName(filename) + Integer.toString(counter);
    	  		}
    	  		counter++;
    	  	}
    	  	filenames.add(filename.toLowerCase());
    	  	uniqueNameMap.put(ref, filename);
      	});
          }
      } else {
          // In UUID mode every dependency is named by its UUID plus its original extension.
          depMap.keySet().forEach(ref -> {
            String uuid = UuidUtils.getUUID(ref, session) + "." + FilenameUtils.getExtension(ref);
            uniqueNameMap.put(ref, uuid);
          });
      }

		// used_as_image comes from the images set, so only image and object targets go through the
		// rendition lookup.
		depMap.keySet().forEach(ref -> extractFileToDisk(ref, tempPath, depMap.get(ref), images.contains(ref), "EXPORTDITAMAP", commonAncestor, newbasedtdpath, oldbasedtdpath, resolver, encodingMap, uniqueNameMap, session));
	}



	
	/**
	 * Picks the stream to export for one dependency and the disk path it goes to, then delegates
	 * the write to copyFileToDisk. If no content can be read, content stays null and the copy step
	 * logs the failure.
	 */
	private void extractFileToDisk(String repoPath, String diskRootPath, String versionPath, boolean used_as_image, String outputType, String commonAncestor, String newbasedtdpath, String oldbasedtdpath, CatalogResolver resolver, HashMap<String, String> encodingMap, HashMap<String, String> uniqueNameMap, Session session) {
		String dataPath = PathUtils.getDataNodeFromDAMPath(versionPath);
		InputStream content = null;
		if(used_as_image) {
			try {
				// The original rendition is preferred over the plain data node whenever it exists.
				String webRendition = versionPath+"/jcr:content/renditions/original/jcr:content";
				if(session.nodeExists(webRendition))
					dataPath = webRendition;
				Node imageNode = session.getNode(repoPath);
				// The asset's dc:format metadata selects the rendition mapping entry for
				// outputType.
				String mimetype = imageNode.getProperty("jcr:content/metadata/dc:format").getString();
				/*
				 * Custom Rendition
				 */
				if(RenditionMapping.remditionMapLibs.containsKey(mimetype)) {
					HashMap<String, String> outputMap = RenditionMapping.remditionMapLibs.get(mimetype);
					if(outputMap.containsKey(outputType)) {
						String customRendition = outputMap.get(outputType);
						String customRenditionPath = versionPath+"/jcr:content/renditions/"+customRendition+"/jcr:content";
						if(session.nodeExists(customRenditionPath)) {
							dataPath = customRenditionPath;
						}
					}
				}
				// The apps mapping is checked after the libs mapping, so it wins when both name an
				// existing rendition.
				if(RenditionMapping.remditionMapApps.containsKey(mimetype)) {
					HashMap<String, String> outputMap = RenditionMapping.remditionMapApps.get(mimetype);
					if(outputMap.containsKey(outputType)) {
						String customRendition = outputMap.get(outputType);
						String customRenditionPath = versionPath+"/jcr:content/renditions/"+customRendition+"/jcr:content";
						if(session.nodeExists(customRenditionPath)) {
							dataPath = customRenditionPath;
						}
					}
				}
				content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
			} catch (RepositoryException e) {
				LOG.error("Could not get content while copying file to disk for: "+repoPath, e);
			}
		} else {
			try {
				String extension = FilenameUtils.getExtension(repoPath).toLowerCase();
				com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, repoPath);
				JcrResource resource = ref.accept(ResourceFactory.getInstance(session));

				if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
					// A pinned DITA file is read from its version; outside UUID mode
					// PostProcessVersion supplies the stream, in UUID mode the resource does.
					if(!versionPath.equals(repoPath)){
						Version v = (Version) session.getNode(versionPath).getParent();

						if(!Environment.isUUID()){
							content = PostProcessVersion.getVersion(session.getNode(repoPath),  v);
						} else{
							content = resource.readVersionAsStream(v);
						}
					} else {
						if (Environment.isUUID()){
							content = resource.readResourceAsStream();
						} else {
							content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
						}
					}
				} else {
					content = session.getNode(dataPath).getProperty("jcr:data").getBinary().getStream();
				}
			} catch (Exception e) {
				LOG.error("Could not get content while copying file to disk for: "+repoPath, e);
			}
		}

		// The common ancestor is cut off so the tree is rooted at the content folder, e.g.
		// ancestor /content/dam/proj/ and /content/dam/proj/maps/a.ditamap give maps/a.ditamap.
		String diskPath = FilenameUtils.concat(diskRootPath, repoPath.replace(commonAncestor, ""));
		if(Environment.isUUID()) {
			// UUID mode keeps the folder structure but swaps the file name for its UUID name.
			String uniqueRepoPath = FilenameUtils.getFullPath(repoPath) + uniqueNameMap.get(repoPath);
			diskPath = FilenameUtils.concat(diskRootPath, uniqueRepoPath.replace(commonAncestor, ""));
		}
		// Flat mode overrides both paths above and puts the file directly under diskRootPath; a
		// file with no unique name is not written.
		if(flatFS) {
			if(!uniqueNameMap.containsKey(repoPath)) {
	      		LOG.error("No unique file name found. Unable to extract file " + repoPath);
	      		return; 		
	      	 }
			diskPath = FilenameUtils.concat(diskRootPath, uniqueNameMap.get(repoPath));
		}
	copyFileToDisk(content, repoPath, diskPath, newbasedtdpath, oldbasedtdpath, resolver, encodingMap.get(versionPath), uniqueNameMap);
	}
	
	/**
	 * Starts from the first node's parent and climbs until each path starts with the ancestor plus
	 * "/". E.g. /a/b/c.dita and /a/d/e.dita start at /a/b, climb to /a and give "/a/". An empty
	 * list gives "", and if the ancestor shrinks to empty the loop stops and "/" is returned.
	 */
	private String findDeepestCommonAncestor(List<Node> nodes) throws RepositoryException {
		if(nodes == null || nodes.isEmpty()) {
			return "";
		}
		String commonAncestor = PathUtils.getNodeParentPath(nodes.get(0).getPath());
		for(Node node: nodes) {			
			String path = node.getPath();
			while(!path.startsWith(commonAncestor + "/")) {
				if(commonAncestor.length() <= 0) break;
				commonAncestor = PathUtils.getNodeParentPath(commonAncestor);
			}
		}
		return commonAncestor + "/";
	}
	
	/**
	 * Writes one file to contentpath, creating parent folders and replacing an existing file. DITA
	 * files are first turned into text so their schema references can be redirected to the
	 * exported dtd folder, then re-encoded in the same charset. Other files are copied byte for
	 * byte, and the stream is closed in every case.
	 */
	private void copyFileToDisk(InputStream content, String repoPath, String contentpath, String newbasedtdpath, String oldbasedtdpath, CatalogResolver resolver, String encoding, HashMap<String, String> uniqueNameMap) {
		String extension = FilenameUtils.getExtension(repoPath).toLowerCase();
		try {
			if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(extension)) {
				String contentstr = null;
				// Plain mode keeps the text as stored; flat and UUID modes parse and reserialize
				// so href and conref values can be renamed.
				if(!flatFS && !Environment.isUUID()) {
					contentstr = IOUtils.toString(content, encoding);
				} else {
					Document doc = changeReferences(content, uniqueNameMap, repoPath);
					StringWriter buffer = new StringWriter();
					OutputFormat format = new OutputFormat(doc);
					XMLSerializer serializer = new XMLSerializer(buffer, format);
					format.setStandalone(true);
					serializer.setOutputFormat(format);
					serializer.serialize(doc);
					contentstr = buffer.toString();
				}
				// The DOCTYPE passes take group 1 as public id and group 2 as system id, or only a
				// system id for SYSTEM; both stop after the first match since a document has one
				// DOCTYPE.
				contentstr = changeSystemId("<!DOCTYPE(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+PUBLIC(?: |\\n|\\r\\n)+\"([^\"]+)\"(?: |\\n|\\r\\n)+\"([^\"]+)\"", 1, 2, false, contentstr, contentpath, newbasedtdpath, oldbasedtdpath, resolver);
				contentstr = changeSystemId("<!DOCTYPE(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+SYSTEM(?: |\\n|\\r\\n)+\"([^\"]+)\"", -1, 1, false, contentstr, contentpath, newbasedtdpath, oldbasedtdpath, resolver);			
				// The SYSTEM and ENTITY passes set multiple, so every match in the text is
				// rewritten.
				contentstr = changeSystemId("<!SYSTEM(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+PUBLIC(?: |\\n|\\r\\n)+\"([^\"]+)\"(?: |\\n|\\r\\n)+\"([^\"]+)\"", 1, 2, true, contentstr, contentpath, newbasedtdpath, oldbasedtdpath, resolver);			
				contentstr = changeSystemId("<!ENTITY(?: |\\n|\\r\\n)+[^(?: |\\n|\\r\\n)]+(?: |\\n|\\r\\n)+SYSTEM(?: |\\n|\\r\\n)+\"([^\"]+)\"", -1, 1, true, contentstr, contentpath, newbasedtdpath, oldbasedtdpath, resolver);

				content = IOUtils.toInputStream(contentstr, encoding);
			}
			File contentpathfile = new File(contentpath);
			new File(contentpathfile.getParent()).mkdirs();
			Files.copy(content, Paths.get(contentpath), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			String message=MessageFormat.format("Failed to copy file {0}. {1}", contentpath, e.getMessage());
			LOG.error(message);
		} finally{
			try {
				if(content != null)
					content.close();
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
		}
	}


	/**
	 * Parses a DITA file and renames the href and conref values of all its elements to their
	 * exported names. External DTDs are not loaded and validation is off, so parsing needs no
	 * schema files.
	 */
	private Document changeReferences(InputStream content, HashMap<String, String> uniqueNameMap, String source) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setValidating(false);
		dbFactory.setNamespaceAware(false);
		dbFactory.setFeature("http://xml.org/sax/features/namespaces", false);
		dbFactory.setFeature("http://xml.org/sax/features/validation", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(content);

		// Fall back to UTF-8 when the input encoding is unknown
		String encoding = doc.getInputEncoding() == null ? "UTF-8" : doc.getInputEncoding();
		XPath xPath = XPathFactory.newInstance().newXPath();
		// Selects every element carrying either attribute; changeReference skips the one an
		// element lacks.
		String expression = "//*[@href or @conref]";
		NodeList nodelist = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
		for(int i = 0; i < nodelist.getLength(); i++) {
			Element element = (Element) nodelist.item(i);
			changeReference(element, "href", uniqueNameMap, encoding, source);
			changeReference(element, "conref", uniqueNameMap, encoding, source);
		}
		return doc;
	}
	
	/**
	 * Rewrites one attribute to the exported name of its target and keeps any fragment. A blank
	 * target such as "#id" is left alone, and so is a target missing from uniqueNameMap outside
	 * UUID mode. In UUID mode a missing target gets its UUID name added to the shared map, so
	 * later files reuse it; no UUID leaves the value unchanged.
	 */
	private void changeReference(Element element, String attr, HashMap<String, String> uniqueNameMap, String encoding, String source) throws Exception {
		if(!element.hasAttribute(attr)) {
			return;
		}
		String attrVal = element.getAttribute(attr);
		int index = attrVal.indexOf("#");
		String target = index > -1 ? attrVal.substring(0, index) : attrVal;
		if(StringUtils.isBlank(target)) {
			return;
		}
		target = PathUtils.decodeIfInternal(target, encoding);
		// The target is made absolute against the referring file, because uniqueNameMap is keyed
		// by absolute repository paths.
		String absTarget = PathUtils.getAbsolutePath(source, target);
		if(!uniqueNameMap.containsKey(absTarget)) {
			if(!Environment.isUUID()) {
				return;
			}
			String uuid = UuidUtils.getUUID(absTarget, session);
			if(uuid == null) {
				return;
			}
			uniqueNameMap.put(absTarget, uuid + "." + FilenameUtils.getExtension(absTarget));
		}
		String replacement = "";
		// UUID mode without flatFS keeps the reference's folder part, e.g. "../t/a.dita#x" becomes
		// "../t/<uuid>.dita#x"; flat mode uses the bare name since all files share one folder.
		if(Environment.isUUID() && !flatFS) {
        		replacement = FilenameUtils.getFullPath(target)+uniqueNameMap.get(absTarget);
		} else {
			replacement = uniqueNameMap.get(absTarget);
		}
		element.setAttribute(attr, index > -1 ? replacement + "#" + attrVal.substring(index + 1) : replacement);
	}
	
	
	/**
	 * Resolves each matched public and system id through the catalog, makes the result relative to
	 * the old schema folder, and rebases it under the new dtd folder. It then rewrites it relative
	 * to the output file. E.g. resolved file:/s/base/topic.dtd with old base /s and output
	 * content/maps/a.dita gives ../../dtd/base/topic.dtd.
	 */
	private String changeSystemId(String regex, int pid, int sid, boolean multiple, String contentstr, String contentpath, String newdbasedtdpath, String oldbasedtdpath, CatalogResolver resolver) {
		Pattern pattern = Pattern.compile(regex);
		int last = 0; // Keeps track of total offset inserted/removed based on previous replacements
		Matcher matcher = pattern.matcher(contentstr);
	    while(matcher.find()) {
	    	String publicId = pid != -1 ? matcher.group(pid) : null;
	    	String systemId = matcher.group(sid);
	    	InputSource is;
	    	is = resolver.resolveEntity(publicId, systemId);
	    	String rsystemid = is.getSystemId();
			// A match the catalog cannot resolve to a system id is left unchanged.
			if(rsystemid == null) continue;
			String rel = rsystemid.replace(new File(oldbasedtdpath).toURI().toString(), "");
			String newdtdpath = FilenameUtils.concat(newdbasedtdpath, FilenameUtils.separatorsToSystem(rel));
			String relativedtdpath = PathUtils.getRelativePath(new File(contentpath).getParent(), newdtdpath);
			// Splices the resolved path over the system id, group sid. The match offsets refer to
			// the unchanged string, so the size change of every earlier splice, kept in last, must
			// be added to them. Example: if the first id is 10 characters long and becomes 25,
			// later matches shift by 15.
			contentstr = contentstr.substring(0, matcher.start(sid)+last) + FilenameUtils.separatorsToUnix(relativedtdpath) + contentstr.substring(matcher.end(sid)+last);
			last += (relativedtdpath.length()-systemId.length());
			
			if(!multiple)
				break;
	    }
		
		return contentstr;
	}
	
	/**
	 * Fills refVersions from the baseline's direct and indirect references; with no baseline the
	 * map stays empty and every file is read as it currently is.
	 */
	private void getRefVersionsFromBaseline(HashMap<String, String> refVersions) throws RepositoryException {
		if (this.baseline != null) {
			Node baselineNode = BaselineUtils.getBaselineNode(ditamapPath, baseline, session, isName);
			Baseline baseline = Baseline.getFromNode(baselineNode, session);
			for (BaselineRef blRef : baseline.directRefs) {
				BaselineUtils.populateRefVersions(blRef, refVersions, session);
			}
			for (BaselineRef blRef : baseline.indirectRefs) {
				BaselineUtils.populateRefVersions(blRef, refVersions, session);
			}
		}
	}

    /**
     * Recursively collects the files below a directory as input streams, keyed by their relative path
     *
     * @param file       a FileObject
     * @param dataMap    the data map
     * @param curPath    relative path from rootFileFolder
     */
    public void generateFileList(File file,
            Map<String, InputStream> dataMap, String curPath) {

        // A missing file or folder adds nothing to dataMap.
        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            // file.list returns null when the folder cannot be read, in which case nothing is
            // added.
            String[] subNote = file.list();
            if(subNote != null) {
	            for (String childFileName : subNote) { //always read all files to see if they are directories
            		File child = new File(file, childFileName);
					//if it is a file add it to the map
	            	if(child.isFile()) {
						// Each stream is left open in dataMap; closing is up to whoever reads the
						// map.
						try {
							// Get the input stream from the fileObject
							InputStream content = new FileInputStream(child.getAbsolutePath());
							// and add the inputstream and the relative path to the map
							dataMap.put(
									curPath + (!curPath.isEmpty() ? "/" : "")
											+ childFileName,
									content);
						} catch (IOException e) {
							// A file that cannot be opened ends the scan of this folder; entries
							// already added stay in the map.
							return;
						}
	            		}
	            	//if it's a folder recursively call
	            	else {
	                    // Keys join folder names with "/", e.g. from an empty curPath a child
	                    // img/x.png is keyed "img/x.png".
	                    generateFileList(new File(file, childFileName), dataMap,
	                            curPath + (!curPath.isEmpty() ? "/" : "")
	                                    + childFileName);	            		
	            	}
	            }
            }
        }
    }
}
