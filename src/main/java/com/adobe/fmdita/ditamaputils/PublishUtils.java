/*
 * Runs DITA publishing tasks as an OSGi service that also exposes itself through a static instance
 * set when the component activates. generateOutput records an output-history node and starts a
 * publish workflow for each requested preset. wrapTopicInMap places a generated map beside a topic
 * that points to both the topic and a root map, and ifDummyMapWrapRequired decides whether that is
 * needed by looking for key-based references. The remaining methods build a topic PDF preset,
 * detect a running job for the same map and preset, and create temporary history nodes. Each
 * referenced service has a bind/unbind pair that clears the field only when the departing service
 * is the one held.
 */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Component
@Service(PublishUtils.class)
public class PublishUtils {

  @Reference
  private WorkflowService workflowService;

  @Reference
  private OutputJobManager outputJobManager;

  @Reference
  AEMVars aemVars;

  @Reference
  protected SlingRepository repository;

  /**
   * Stays null until activate runs, so getInstance callers before activation receive null.
   */
  private static PublishUtils instance = null;
  public static PublishUtils getInstance() {
    return instance;
  }

  public static Gson gson = new Gson();

  @Reference
  OutputHistory outputHistory;

  @Reference
  MapTemplateInitialiser mapTemplateInitialiser;

  @Activate
  protected void activate(ComponentContext ctx) throws Exception {
    instance = this;
  }

  protected final static Logger     LOG         = LoggerFactory.getLogger(PublishUtils.class);

  /**
   * outputName may name several presets separated by "|" and URL-encoded; each valid preset starts
   * its own workflow run.
   */
  public void generateOutput(
    Session session, 
    String sourcePath, 
    String outputName
  ) 
  throws Exception {
    
    try {
      // For example, "pdf%7Chtml5" decodes to "pdf|html5", which the loop below splits into "pdf"
      // and "html5".
      outputName = outputName == null ? "" : URLDecoder.decode(outputName, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new Exception("Unable to decode output names: " + ex.getMessage());
    }
    
    for (String output : MiscUtils.split(outputName, "\\|")) {
      String namedOutputPath = sourcePath + "/" + "jcr:content/metadata/namedoutputs/" + output;
      // A preset with no node under namedoutputs is logged and skipped, so the remaining presets
      // are still processed.
      if (!session.nodeExists(namedOutputPath)) {
        LOG.warn("The preset name {} is not valid for the dita map with path {}", output, sourcePath);
        continue;
      }
      
      if (session != null && output.trim().length() > 0) {
        // The history node is created and populated before the workflow starts so its path can go
        // into the workflow metadata.
        Node outputHistoryNode = outputHistory.generateOutputHistoryNode(sourcePath, new State(session)).getJcrNode();
        Preset.populateHistoryNode(outputHistoryNode, sourcePath, output, true);
        try {
          WorkflowSession wfSession = workflowService.getWorkflowSession(session);
          WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));
          WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", sourcePath);
          // The workflow reads the operation, preset name and history path from this metadata map.
          wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
          wfData.getMetaDataMap().put("outputName", output);
          wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
          wfSession.startWorkflow(wfModel, wfData);
        } catch (WorkflowException | RepositoryException e) {
          // If the workflow cannot start, the history node just created is removed so no entry is
          // left for output that never ran; the original error is then rethrown.
          try {
            outputHistoryNode.remove();
            session.save();
          } catch (RepositoryException e1) {
            LOG.warn("Error: Unable to delete outputHistory node", e1);
          }
          LOG.error("Unable to start output generation for preset {} of map {}", output, sourcePath, e);
          throw e;
        }
      }
    }
  }

  public void createOriginalRenditionFromStream(Resource resource, InputStream stream, String contentType) 
    throws Exception {
    // A revision is created before the new original rendition is added, so the asset's earlier
    // state is kept as a version.
    Asset asset = resource.adaptTo(Asset.class);
    asset.createRevision("", "");
    asset.addRendition("original", stream, contentType);
  }

  /**
   * Returns the path of the new map. For src ".../a/intro.dita" the map is
   * ".../a/dummy-<random>/intro.ditamap", built from the map.ditamap template with title "intro".
   */
  public String wrapTopicInMap(
    String src,
    String rootMapPath,
    Session session,
    ResourceResolver resourceResolver
  ) throws Exception {
    String dummyFolder = "dummy-" + UUID.randomUUID();
    NodeUtils.CreateFolder(session, PathUtils.getNodeParentPath(src), dummyFolder, true);
    String name = PathUtils.getNodeName(src);
    // Only the text before the first dot is kept, so "intro.v2.dita" gives the title "intro".
    String title = name.split("\\.")[0];
    name = title + ".ditamap";
    String parentPath = PathUtils.getNodeParentPath(src) + "/" + dummyFolder;
    String templateMapPath = TemplatesConfig.getMapLocation() + "/" + "map.ditamap";
    String mapPath = mapTemplateInitialiser.createMapWithDependencies(name, title, parentPath, templateMapPath, resourceResolver);
    // The root map path is made relative to the new folder because the mapref lives in the map
    // inside that folder.
    String relativeRootMapPath = PathUtils.getRelativePath(parentPath, rootMapPath);
    DitaDoc ditadoc = new DitaDoc(session.getNode(mapPath));
    Document document = ditadoc.getDocument();
    NodeList nodeList = (NodeList) ditadoc.query("map", XPathConstants.NODESET);
    org.w3c.dom.Node mapNode = nodeList.item(0);
    Element mapRefElem = document.createElement("mapref");
    mapRefElem.setAttribute("href", relativeRootMapPath);
    mapRefElem.setAttribute("toc", "no");
    // The root map is pulled in as resource-only and kept out of the table of contents, so it only
    // supplies its content such as key definitions.
    mapRefElem.setAttribute("processing-role", "resource-only");
    mapRefElem.setAttribute("type", "map");

    Element topicRefElem = document.createElement("topicref");
    // The map sits one folder below the topic, so "../" plus the topic's file name points back to
    // the topic.
    topicRefElem.setAttribute("href", "../" + PathUtils.getNodeName(src));
    topicRefElem.setAttribute("format", "dita");
    topicRefElem.setAttribute("toc", "no");
    topicRefElem.setAttribute("type", "topic");

    mapNode.appendChild(mapRefElem);
    mapNode.appendChild(topicRefElem);

    JcrResource resource = null;
    ResourceFactory rf = ResourceFactory.getInstance(session);
    resource = ReferenceFactory.getInstance().getReference(null, mapPath).accept(rf);                
    // The edited DOM is serialized and written back through the resource resolved for mapPath,
    // then saved.
    resource.writeStreamToResource(ditadoc.serialize());
    session.save();
    return mapPath;
  }

  public Boolean ifDummyMapWrapRequired(String src, Session session) 
    throws RepositoryException, DitaException, ParserConfigurationException, SAXException, IOException{
    Node docNode = session.getNode(src);
    ProfileCache cache  = new ProfileCache();
    DitaDoc ditaDoc = new DitaDoc(docNode, cache);
    // References scoped peer or external are excluded; the result is true as soon as one remaining
    // reference is key-based.
    List<com.adobe.fmdita.ditacore.Reference> references = ditaDoc.getReferences(e -> !(e.getAttribute("scope")).equals("peer") && 
                                                            !(e.getAttribute("scope")).equals("external") , false);
    for(com.adobe.fmdita.ditacore.Reference ref: references){
      if(ref.isKeyBased()) return true;
    }
    return false;
  }

  /**
   * Builds a PDF preset produced with the DITA-OT generator into the temporary topic-PDF folder;
   * the file name is the topic name without its extension, for example "intro" for "intro.dita".
   */
  public Preset getTopicPdfOutputPreset(String filePath, String customTransType, String commandLineArgs){
    Preset output = new Preset();
    String name = PathUtils.getNodeName(filePath);
    String title = PathUtils.stripFileExtension(name);
    output.outputName = "pdf"; 
    output.outputType = OutputType.PDF;
    output.targetPath = "/var/dxml/temp-topic-pdfs";
    output.customTransName = customTransType;
    output.pdfGenerator = "ditaot";
    output.fileName = title;
    output.ditaOtCmdArgs = commandLineArgs;
    return output;
  }

  /**
   * Synchronized so concurrent callers see one consistent scan. A job counts only while it is not
   * done, cancelled or failed, and only when its map contains path and its preset name equals
   * outputName.
   */
  public synchronized Boolean checkIfSamePresetOutputGenerationIsRunning(
    String path, 
    String outputName
  ){
    Collection<OutputJob> runningJobs = outputJobManager.getAllJobs();
    for(OutputJob outputJob : runningJobs){
      if((!outputJob.isDone() && !outputJob.isCancelled() && !outputJob.isFailed()) && 
          (outputJob.getMap().contains(path) && outputName.equals(outputJob.getPreset().outputName))){
        return true;
      }
    }
    return false;
  }

  public String createOutputHistoryNodeForTopic(String filePath) 
  throws RepositoryException
  {    
    // The service-user session is opened in try-with-resources, so it is closed when the method
    // returns or throws.
    try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", this.repository, null)) {
      Session session = loggedInState.getSession();
      // The random UUID suffix keeps repeated requests for the same topic from colliding on one
      // node name.
      String outputHistoryNodeName = PathUtils.getNodeNameWithoutExtension(filePath) + "_" + UUID.randomUUID();
      String outputHistoryPath = "/var/dxml/temp-topic-pdfs" + "/" + outputHistoryNodeName;
      // Creates the temporary folder as a sling:OrderedFolder if it is not already present, before
      // the node is added under it.
      JcrUtil.createPath("/var/dxml/temp-topic-pdfs", "sling:OrderedFolder", session);
      Node topicOutputFolder = session.getNode("/var/dxml/temp-topic-pdfs");
      Node outputHistoryNode = topicOutputFolder.addNode(outputHistoryNodeName, "nt:unstructured");
      outputHistoryNode.setProperty("jcr:created", Calendar.getInstance());
      session.save();
      return outputHistoryPath;
    }
  }
  /**
   * The fields are also filled by field injection; these methods let the component runtime bind
   * and replace each service.
   */
  protected void bindWorkflowService(WorkflowService workflowService) {
    this.workflowService = workflowService;
  }

  /**
   * Clearing only when the same instance is passed keeps a late unbind of an old service from
   * wiping a newer binding.
   */
  protected void unbindWorkflowService(WorkflowService service) {
    if (workflowService == service) {
      workflowService = null;
    }
  }

  protected void bindOutputJobManager(OutputJobManager outputJobManager) {
    this.outputJobManager = outputJobManager;
  }

  protected void unbindOutputJobManager(OutputJobManager manager) {
    if (outputJobManager == manager) {
      outputJobManager = null;
    }
  }

  protected void bindAemVars(AEMVars aemVars) {
    this.aemVars = aemVars;
  }

  protected void unbindAemVars(AEMVars vars) {
    if (aemVars == vars) {
      aemVars = null;
    }
  }

  protected void bindRepository(SlingRepository repository) {
    this.repository = repository;
  }

  protected void unbindRepository(SlingRepository repository) {
    if (this.repository == repository) {
      this.repository = null;
    }
  }

  protected void bindOutputHistory(OutputHistory outputHistory) {
    this.outputHistory = outputHistory;
  }

  protected void unbindOutputHistory(OutputHistory history) {
    if (outputHistory == history) {
      outputHistory = null;
    }
  }

  protected void bindMapTemplateInitialiser(MapTemplateInitialiser mapTemplateInitialiser) {
    this.mapTemplateInitialiser = mapTemplateInitialiser;
  }

  /**
   * Same rule as the other unbind methods: only the currently held initialiser is cleared.
   */
  protected void unbindMapTemplateInitialiser(MapTemplateInitialiser initialiser) {
    if (mapTemplateInitialiser == initialiser) {
      mapTemplateInitialiser = null;
    }
  }
}
