/*
 * Manages where DITA templates live in the repository and which ones are offered to users. The
 * topic, map and PDF folder locations are static and derived from one root path by setLocations,
 * so setLocations or init must run before any lookup; until then the location getters return null.
 * The instance methods create the folders, ask TemplatesMigration to copy packaged defaults or
 * move older custom templates, and cache the resulting default IDs. The static lookups then either
 * scan folders for template files or take IDs from a folder profile or the global profile, and
 * build DitaTemplates for the IDs whose nodes exist.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditatopic.CreateDitaTopic;
import com.adobe.fmdita.folderprofiles.FolderProfile;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.templates.DitaTemplates.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TemplatesConfig.class)
@Properties({
    @Property(name = "service.description", value = "Dita Template configurator")
    , @Property(name = "service.vendor", value = "Adobe")
	
})
public class TemplatesConfig {


	// Bound and unbound by the SCR runtime through bindTemplatesMigration and
	// unbindTemplatesMigration. initializeTemplatesFolder and moveCustomTemplate both call it.
	@Reference
	TemplatesMigration templatesMigration;
 
    protected static final Logger log = LoggerFactory.getLogger(TemplatesConfig.class);
	public static final String OLD_DEFAULT_TEMPLATE_PATH =  "/content/dam/topic-templates";
	public static final String DEFAULT_TEMPLATE_PATH = "/content/dam/dita-templates";
	
	// These locations are static, so they are shared by every instance and caller in the JVM and
	// stay null until setLocations runs.
	private static String topicTemplateLocation;
	private static String mapTemplateLocation;
	private static String pdfTemplateLocation;
	
	// Cached default template IDs. init replaces the topic and map lists, while the PDF list is
	// only filled lazily from the global profile and is never reset here.
	private static List<String> defTopicTempIDs;
	private static List<String> defMapTempIDs;
	private static List<String> defPDFTempIDs;
	
	// The packaged and override sources for default topic and map templates, handed to
	// TemplatesMigration as one TemplatePaths pair.
	private static final String TOPIC_DEFAULT_TEMPLATE_PATH = "/libs/fmdita/xmleditor/templates";
    private static final String TOPIC_OVERRIDE_TEMPLATE_PATH = "/apps/fmdita/xmleditor/templates";
    
    private static final String MAP_DEFAULT_TEMPLATE_PATH = "/libs/fmdita/ditamapeditor/core/templates";
    private static final String MAP_OVERRIDE_TEMPLATE_PATH = "/apps/fmdita/ditamapeditor/core/templates";
    
    // Child folder names that setLocations appends to the root, so one root yields sibling topics,
    // maps and pdf folders.
    private static final String TOPIC_TEMPLATE_FOLDER_NAME = "topics";
    private static final String MAP_TEMPLATE_FOLDER_NAME = "maps";
    private static final String PDF_TEMPLATE_FOLDER_NAME = "pdf";
    public  static final String DITA_EXT = ".dita";


	// Resets the locations and the cached default IDs through init, then moves marked custom
	// templates from oldPath with the new topic folder as the destination. Any failure is only
	// logged.
	public void moveOlderTemplates(String newRootPath, String oldPath, ResourceResolver resolver) {
		try {
			// Sling's adaptTo returns null when the resolver cannot provide a Session; the
			// NullPointerException that follows ends in the catch-all below.
			Session session = resolver.adaptTo(Session.class);
	   		init(newRootPath, session);
			 moveCustomTemplate(oldPath, session, resolver);
		} catch (Exception e) {
			log.error("Unable to move older topic-templates to new location", e);
		}
    }

	// Sets up the template folders under rootPath, then has TemplatesMigration create the default
	// topic and map templates and caches the IDs it returns as the defaults.
	public void initializeTemplatesFolder(String rootPath, ResourceResolver resolver) {		
		try {  
			Session session = resolver.adaptTo(Session.class);
	   		init(rootPath, session);

			defTopicTempIDs.clear();
	   		defMapTempIDs.clear();
	   		
			// Topic defaults use .dita and map defaults use .ditamap. Topics are handled first, so
			// an exception on topics skips the map step entirely.
			TemplatePaths templatePaths = new TemplatePaths(TOPIC_DEFAULT_TEMPLATE_PATH, TOPIC_OVERRIDE_TEMPLATE_PATH, getTopicLocation(), DITA_EXT);
			defTopicTempIDs.addAll(templatesMigration.createDefaultTemplate(templatePaths, new CreateDitaTopic(), session, resolver));
			
	   		defMapTempIDs.addAll(templatesMigration.createDefaultTemplate(new TemplatePaths(MAP_DEFAULT_TEMPLATE_PATH, MAP_OVERRIDE_TEMPLATE_PATH, getMapLocation(), ".ditamap"), new CreateDitaMap(), session, resolver));
		} catch (Exception ex) {
		    log.error("Unable to initialize templates folder", ex); 
		}		
	}
	
	// Lists the names of the direct children of pdfLocation as PDF template IDs. A missing node
	// gives an empty list, and a repository error partway through returns the IDs gathered so far.
	public static List<String> getDefaultPDFTemplateIdsForGlobalProfile(String pdfLocation, Session session) {
 		List<String> pdfTemplateIds = new ArrayList<String>();
 		try {
 			if (!session.nodeExists(pdfLocation)){
 				log.error("Node with path {} does not exist", pdfLocation);
 				return new ArrayList<String>();
 			}
 			Node pdfTemplateNode = session.getNode(pdfLocation);
 			NodeIterator itr = pdfTemplateNode.getNodes();
 			while (itr.hasNext()){
 				Node node = (Node) itr.next();
 				pdfTemplateIds.add(node.getName());
 			}
 		} catch (RepositoryException e) {
 			log.error("Node with path {} does not exist", pdfLocation, e);
 		}
 		return pdfTemplateIds;
	}

	// Replaces the cached topic and map ID lists with empty ones, so the getDefault lookups fall
	// back to the global profile until the lists are filled again. A failure to create the folders
	// is logged by message only and does not stop the caller.
	private static void init(String rootPath, Session session) {
		defTopicTempIDs = new ArrayList<>();
		defMapTempIDs = new ArrayList<>();
		
		setLocations(rootPath);
		try {
			createTemplateFolders(session);
		} catch (RepositoryException e) {
			log.error("Could not create template folders {}", e. getMessage());
		}
	}
	
	// Both the default and override paths are the old folder, and the paths are marked
	// non-packaged. Each marked template path is then handed to moveTemplate, and an unchecked
	// exception from one move stops the rest and is logged as a warning.
	protected void moveCustomTemplate(String oldTempPath, Session session, ResourceResolver resolver) {
		try {
			TemplatePaths templatePaths = new TemplatePaths(oldTempPath, oldTempPath, getTopicLocation(), DITA_EXT);
			templatePaths.setPackagedTemplate(false);
			List<String> templatesList = getCustomTemplates(oldTempPath, session);
			templatesList.stream().forEach(template -> templatesMigration.moveTemplate(templatePaths, new CreateDitaTopic(), session, resolver, template));
	
		} catch (Exception e) {
			log.warn("Error occurred while moving custom templates :: {}", e. getMessage());
		} 
	}

	// Collects the paths of templates marked with the fmdita-dita-template property and removes that marker
	private static List<String> getCustomTemplates(String templatePath, Session session) throws RepositoryException {
		List<String> templatesList = new ArrayList<>(); 
		Node templatesNode = session.getNode(templatePath);
		NodeIterator iter = templatesNode.getNodes();
		while(iter.hasNext()) {
			Node templateNode = iter.nextNode();
			try {
				// Only direct children are checked. A child without a jcr:content node throws, is
				// logged and is skipped, and the scan goes on.
				Node contentNode = session.getNode(NodeUrlUtil.appendJCRContent(templateNode.getPath()));
				if(contentNode.hasProperty("fmdita-dita-template")) {
					templatesList.add(templateNode.getPath());
					// The marker is removed from the session as soon as the template is listed, so
					// a second scan finds nothing; this method does not save the session.
					contentNode.getProperty("fmdita-dita-template").remove();
				}
			} catch(RepositoryException e) {
				log.warn("Error in getting custom templates data:: {}", e.getMessage());
			}
		}
		return templatesList;
	}
	
	private static void createTemplateFolders(Session session) throws RepositoryException {
		// Missing ancestors are also created as sling:OrderedFolder, and the last argument false
		// means nothing is saved here. No PDF folder is created.
		JcrUtils.getOrCreateByPath(topicTemplateLocation, "sling:OrderedFolder", "sling:OrderedFolder", session, false);
		JcrUtils.getOrCreateByPath(mapTemplateLocation, "sling:OrderedFolder", "sling:OrderedFolder", session, false);
	}

	// All three locations are overwritten together from one root, so they always share a parent.
	public static void setLocations(String path) {
		setTopicLocation(NodeUrlUtil.appendPath(path, TOPIC_TEMPLATE_FOLDER_NAME));
		setMapLocation(NodeUrlUtil.appendPath(path, MAP_TEMPLATE_FOLDER_NAME));
		setPdfLocation(NodeUrlUtil.appendPath(path, PDF_TEMPLATE_FOLDER_NAME));
	}

	public static void setTopicLocation(String path) {
		topicTemplateLocation = path;
	}

	public static String getTopicLocation() {
		return topicTemplateLocation;
	}

	// True for any path that starts with the parent of the topic folder; for example, with topics
	// at /r/topics, /r/maps/m.ditamap matches.
	public static Boolean isRootTemplateFolder(String path) {
		return path.startsWith(PathUtils.getNodeParentPath(topicTemplateLocation));
	}

	// Gets all templates of given type for given session
	private static Map<String, Map<String, String>> getAllTemplates(Session session, Type type, String tempLocation, List<String> ditaExtensions) {
		// Runs one search per extension and splits each non-empty result on semicolons into node
		// paths. The IDs are keyed by relative path, so a path found twice overwrites its earlier
		// entry.
		Map<String, Map<String, String>> templates = new HashMap<>();
		ditaExtensions.stream()
			.map(ext -> FileUtils.findFilesWithExtension(tempLocation, ext, null, null, session))
			.filter(StringUtils::isNotEmpty)
			.flatMap(Pattern.compile(";")::splitAsStream)
			.forEach(topicPath -> {
			HashMap<String, String> details = new HashMap<>();

			try {
				Node topicNode = session.getNode(topicPath);
				// The key is the path relative to tempLocation, with separators forced to forward
				// slashes.
				String id = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tempLocation, topicPath));
				// getTemplate returns null if construction throws; such nodes are skipped.
				DitaTemplates topicTemplate = getTemplate(topicNode, type);
				// The return leaves only this lambda call, and the scan moves on to the next path.
				if (topicTemplate == null) {
					return;
				}

				details.put("title", topicTemplate.getTitle());
				details.put("path", topicTemplate.getPath());
				details.put("description", topicTemplate.getDescription());

				templates.put(id, details);
			} catch (RepositoryException e) {
				// A path whose node cannot be read is logged and skipped, and the other paths
				// still load.
				log.error("Failed to get Template {}, {}", topicPath, e.getMessage());
			}
		});
		return templates;
	}

    public static Map<String, Map<String, String>> getAllTemplates(Session session, Type type) {
    	// PDF templates are listed from folder children, while topic and map templates are found
    	// by file extension.
    	if (type == Type.PDF)
    		return getAllPDFTemplates(session,getTemplateLocation(type));
    	else
    	    return getAllTemplates(session, type, getTemplateLocation(type), getExtensions(type));
    }
    
   // Lists the child nodes of the PDF template folder as templates
   private static Map<String, Map<String, String>> getAllPDFTemplates(Session session, String tempLocation) {
	    // tempLocation only shapes the IDs; the folder scanned is always the static PDF location.
	    // Each child gives its name as the title and its path, with no description. A missing
	    // folder gives an empty map.
	    Map<String, Map<String, String>> templates = new HashMap<>();
		String folderPath = pdfTemplateLocation;
		Node child = null;
		NodeIterator nodes;
		try {
			Node folder = session.getNode(folderPath);
			nodes = folder.getNodes();
			 while (nodes.hasNext()) {
				 child = nodes.nextNode();
				 try {
					 HashMap<String, String> details = new HashMap<>();
					 details.put("title", child.getName());
					 details.put("path", child.getPath());
					 String id = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(tempLocation, child.getPath()));
					 templates.put(id, details);
				 } catch (RepositoryException e) {
						// A failing child is logged and skipped, and the remaining children are
						// still listed.
						log.error("Error: ",e);
					}
			 }
		} catch (RepositoryException e) {
			log.error("Error: ",e);
		}
		return templates;
	}

    public static Map<String, Map<String, String>> getAllTopicTemplates(Session session) {
    	// Same result as getAllTemplates(session, TOPIC), but it reads the static location
    	// directly.
    	return getAllTemplates(session, DitaTemplates.Type.TOPIC, topicTemplateLocation, getExtensions(Type.TOPIC));
    }

    public static Map<String, Map<String, String>> getAllMapTemplates(Session session) {
    	return getAllTemplates(session, DitaTemplates.Type.MAP, mapTemplateLocation, getExtensions(Type.MAP));
    }

    // Returns the cached list when it has entries; otherwise it takes the global profile's topic
    // list and caches it, even if that list is empty. With no global profile, the current cache is
    // returned, which may be null or empty.
    public static List<String> getDefaultTopicTemplateIds(Session session) {
    	if(defTopicTempIDs != null && !defTopicTempIDs.isEmpty())
			return defTopicTempIDs;
    	
    	FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
		if(globalProfile != null) {
			defTopicTempIDs = globalProfile.getTopicTemplates();
	    	 
		}
		return defTopicTempIDs;
	}

	public static List<String> getDefaultMapTemplateIds(Session session) {
		// Uses the same caching rule as the topic IDs, applied to the global profile's map
		// templates.
		if(defMapTempIDs != null && !defMapTempIDs.isEmpty())
			return defMapTempIDs;
		
		FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
		if(globalProfile != null) {
			defMapTempIDs = globalProfile.getMapTemplates();
		
		}
		return defMapTempIDs;
	}
	
	public static List<String> getDefaultPDFTemplateIds(Session session) {
		// Uses the same rule for PDF IDs. Because init never resets this list, the first non-empty
		// profile result stays cached.
		if(defPDFTempIDs != null && !defPDFTempIDs.isEmpty())
			return defPDFTempIDs;
		
		FolderProfile globalProfile = FolderProfileService.getGlobalProfile(session);
		if(globalProfile != null) {
			defPDFTempIDs = globalProfile.getPdfTemplates();
		
		}
		return defPDFTempIDs;
	}

    // Turns any exception that escapes the DitaTemplates constructor into a logged null instead of
    // a thrown error.
    public static  DitaTemplates getTemplate(Node node, Type type) {
        DitaTemplates topicTemplate = null;
        try  {
            topicTemplate = new DitaTemplates(node, type);
         } catch (Exception ex) {
            log.error("Failed to convert node to TopicTemplate ",ex);
         }
        return topicTemplate;
    }

    public static String getRootTemplateLocation() {
    	// The template root is the parent of the topic folder, for example /r when topics sit at
    	// /r/topics.
    	return PathUtils.getNodeParentPath(topicTemplateLocation);
    }
    
    public static String getTemplateLocation(Type type) {
    	if (type == DitaTemplates.Type.TOPIC) {
    		return topicTemplateLocation;
    	} else if (type == DitaTemplates.Type.MAP) {
    		return mapTemplateLocation;
    	} else if (type == DitaTemplates.Type.PDF) {
    		return pdfTemplateLocation;
    	}
    	
    	// Reached only for a null type.
    	return null;
    }

    public static List<String> getDefaultTemplateIds(Session session, Type type) {
    	if (type == DitaTemplates.Type.TOPIC) {
    		return getDefaultTopicTemplateIds(session);
    	} else if (type == DitaTemplates.Type.MAP) {
    		return getDefaultMapTemplateIds(session);
    	} else if (type == DitaTemplates.Type.PDF) {
    		return getDefaultPDFTemplateIds(session);
    	}

    	// Reached only for a null type, which gets an empty list.
    	return new ArrayList<>();
    }

    public static List<DitaTemplates> getTopicTemplates(Resource resource, Session session) {
    	return getTemplates(resource, session, DitaTemplates.Type.TOPIC);
    }

    public static List<DitaTemplates> getMapTemplates(Resource resource, Session session) {
    	return getTemplates(resource, session, DitaTemplates.Type.MAP);
    }

    // Returns the default templates when the resource lies inside the template location,
    // otherwise the templates of the resource's folder profile (falling back to the global profile)
    public static List<DitaTemplates> getTemplates(Resource resource, Session session, Type type) {


        List<DitaTemplates> topicTemplates = new ArrayList<DitaTemplates>();
        try {
            String templateLocation = getTemplateLocation(type);
            
            // This is a plain prefix test, so the folder itself or anything under it gets the
            // default set; for example, /r/topics/sub with location /r/topics. A null location
            // makes startsWith throw, which is caught below and returns an empty list.
            if (resource.getPath().startsWith(templateLocation))  {
                //Show default templates
                List<String> templateIDS = getDefaultTemplateIds(session, type);

                for (int i=0; i< templateIDS.size(); i++) {
                    // Each ID is joined to the folder and normalised with Unix separators, so
                    // sub/../a.dita becomes templateLocation/a.dita. IDs with no node are logged
                    // and skipped.
                    String fileName = FilenameUtils.normalize(templateLocation + "/" + templateIDS.get(i), true);
                    if (session.nodeExists(fileName)) {
                        Node topicNode = session.getNode(fileName);

                        DitaTemplates template = new DitaTemplates(topicNode, type);
                        // Templates titled exactly Ditaval are left out of the default list only,
                        // and the profile branch keeps them. A null title, left by a failed read,
                        // throws here and returns what was collected so far.
                        if(!template.getTitle().equals("Ditaval")) {
                        	topicTemplates.add(template);
                        }
                       
                    } else {
                        log.info("dita template {} could not be found in the repo hence skipping it", fileName);
                    }
                }
            } else {
                // Lookup order: the profile for the resource path, else the global profile. If
                // that profile lists nothing for this type, the global profile's list is used.
                FolderProfile profile = FolderProfileService.getProfileByPath(resource.getPath(), session);
                if (profile == null)
                    profile = FolderProfileService.getGlobalProfile(session);

                List<String> templates = getProfileTemplates(profile, type);

                // If the global profile is null, getProfileTemplates throws NullPointerException,
                // which is caught below and gives an empty list.
                if (templates == null || templates.isEmpty())
                    templates = getProfileTemplates(FolderProfileService.getGlobalProfile(session), type);

                for (int i=0; i< templates.size(); i++) {
                    String fileName = FilenameUtils.normalize(templateLocation + "/" + templates.get(i), true);
                    if (session.nodeExists(fileName)) {
                        Node topicNode = session.getNode(fileName);

                        DitaTemplates template = new DitaTemplates(topicNode, type);
                        topicTemplates.add(template);
                    } else {
                        log.info("dita template {} could not be found in the repo hence skipping it", fileName);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Could not get templates {}", ex.getMessage());
        }


        return topicTemplates;
    }

    private static List<String> getProfileTemplates(FolderProfile profile, Type type) {
    	// TOPIC reads topic templates, PDF reads PDF templates, and every other type reads map
    	// templates; for PDF the map list is fetched first and then replaced.
    	List<String> templates = ((type == Type.TOPIC) ?  profile.getTopicTemplates() : profile.getMapTemplates());
    	if (type == Type.PDF)
    		templates = profile.getPdfTemplates();
		return templates;
    }

	public static String getMapLocation() {
		return mapTemplateLocation;
	}

	public static void setMapLocation(String mapTemplateLocation) {
		TemplatesConfig.mapTemplateLocation = mapTemplateLocation;
	}
	
	public static void setPdfLocation(String mapTemplateLocation) {
		TemplatesConfig.pdfTemplateLocation = mapTemplateLocation;
	}
	
	public static String getPDFLocation() {
		return pdfTemplateLocation;
	}

    // PDF gets an empty list, since getAllTemplates sends PDF to a folder listing instead. The
    // non-empty lists come from Arrays.asList and are fixed-size.
    public static List<String> getExtensions(Type type) {
    	if (type == DitaTemplates.Type.TOPIC) {
    		return Arrays.asList(new String[] { ".xml", ".dita", ".ditaval" });
    	} else if (type == DitaTemplates.Type.MAP) {
    		return Arrays.asList(new String[] { ".ditamap", ".bookmap"});
    	}

    	return new ArrayList<> ();
    }
    
    /**
     * Bind Templates Migration void.
     *
     * @param templatesMigration the templates migration
     */
    protected void bindTemplatesMigration(TemplatesMigration templatesMigration) {
        // Called by the SCR runtime to inject the referenced service into the field.
        this.templatesMigration = templatesMigration;
    }

    /**
     * Unbind Templates Migration void.
     *
     * @param migration the migration
     */
    protected void unbindTemplatesMigration(TemplatesMigration migration) {
        // The field is cleared only when the departing service is the one still bound, so
        // unbinding an older instance after a rebind keeps the new one.
        if (this.templatesMigration == migration) {
            this.templatesMigration = null;
        }
    }
    
}
