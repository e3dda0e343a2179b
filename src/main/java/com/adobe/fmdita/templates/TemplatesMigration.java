package com.adobe.fmdita.templates;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <P>The TemplateMigration service helps migrate default templates into the template location.
 * This components defines various methods that assist when creating default templates
 */
@Component
@Service(TemplatesMigration.class)
@Properties({
    @Property(name = "service.description", value = "Topic templates migration services"),
    @Property(name = "service.vendor",
        value = "Adobe"),
    @Property(name = "process.label", value = "Topic templates migration")
})
public class TemplatesMigration {

  @Reference
  AssetMgrFacadeFactory assetMgrFacadeFactory;

  @Reference
  ReProcessAssetHandler reProcessAssetHandler;

  @Reference
  SessionUtils sessionUtils;

  protected static final Logger log = LoggerFactory.getLogger(TemplatesMigration.class);

  /**
   * <P>Sets the title and description of the template at the given path and creates its thumbnail asset
   *
   * @param topicPath The path in JCR where the template is to be saved.
   * @param title The title of the template
   * @param description The description of the template
   * @param in The input stream which resolves to a thumbnail for the template
   * @param resolver The resource resolver
   * @param session The JCR session
   */
  public void createTemplate(String topicPath, String title, String description, InputStream in,
                      ResourceResolver resolver, Session session) {
    try {
      final String jcrPath = NodeUrlUtil.appendJCRContent(topicPath);
      // Throws if the topic has no jcr:content node, and line 74 throws if it has no metadata
      // child; either failure is only logged at info level and nothing is set.
      final Node topicNode = session.getNode(jcrPath);
      final String metadataPath = NodeUrlUtil.appendPath(jcrPath, "metadata");
      final Node metadataNode = session.getNode(metadataPath);

      topicNode.setProperty("templateTitle", title);
      topicNode.setProperty("templateDescription", description);
      metadataNode.setProperty("dc:title", title);
      // The thumbnail goes into a "thumbnail" asset beside the topic, always stored as image/png
      // whatever the stream holds.
      final AssetManagerFacade assetMgr = getAssetManagerAdapterInstance(resolver);
      final String thumbnailFile = NodeUrlUtil.appendPath(topicPath, "thumbnail");
      assetMgr.createAsset(thumbnailFile, in, "image/png", true);
      // Nothing set on the topic or metadata node is persisted until this save; an earlier
      // exception leaves those changes unsaved in the session.
      session.save();
    }
    catch (Exception e) {
      log.info("Error: Unable to create template", e);
    }
  }

  /**
   * The templates found under the given node, if it exists, are added to the templates map
   * @param session The JCR Session
   * @param nodePath The path to the templates
   * @param templatesMap The map of templates
   * @throws RepositoryException if the repository cannot be read
   */
  protected void addToMap(Session session, final String nodePath, Map<String, String> templatesMap) throws RepositoryException {
    // A missing path is skipped silently, so either source location may be absent.
    if (session.itemExists(nodePath)) {
      final Node templatesNode = session.getNode(nodePath);
      NodeUtils.addToMap(templatesNode, templatesMap);
    }
  }

  /**
   * This method collects the templates from the override and default template paths and moves each of them
   * to the template location
   *
   * @param templatePaths The templatePaths POJO class which contains the src and target location of the templates
   * @param createTemplateCallBack The function which creates the template that is called in a loop for every default template
   * @param session The JCR session
   * @param resolver The resolver whose session may need to be updated
   * @return The list of default templates that are moved to the templateLocation
   */
  protected List<String> createDefaultTemplate(final TemplatePaths templatePaths,
      final ICreateTemplate createTemplateCallBack, final Session session,
      final ResourceResolver resolver) {
    try {
      final HashMap<String, String> templatesMap = new HashMap<>();
      // Override templates are added before defaults; when both locations hold the same key, which
      // one survives depends on how NodeUtils.addToMap handles an existing key.
      addToMap(session, templatePaths.getOverrideTemplatePath(), templatesMap);
      addToMap(session, templatePaths.getDefaultTemplatePath(), templatesMap);
      // Each template is moved independently; a null or empty name from moveTemplate is dropped,
      // so the result lists only templates that were created or already existed.
      return templatesMap.entrySet().stream()
          .map(entry -> moveTemplate(templatePaths, createTemplateCallBack, session, resolver, entry.getValue()))
          .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
    catch (Exception ex) {
      log.info("Error: Unable to create default templates", ex);
    }
    // Any failure while collecting yields an empty list, never null.
    return new ArrayList<>();
  }


  /**
   * This method is called for every default template by createDefaultTemplate.
   * This method creates the new template in the templateLocation.
   * This method also sets the template title, description in the topic and metadata node. The thumbnail is migrated
   * as well.
   * The reprocess DAM workflow is invoked to process the new template.
   *
   * @param templatePaths The templatePaths POJO class which contains the src and target location of the templates
   * @param createTemplateCallBack The function which helps create the template
   * @param session The JCR session
   * @param resolver The resolver whose session may need to be updated
   * @param path The path of the template which needs to be moved to the templateLocation
   * @return The name of the new template, or null if it could not be created
   */
  public String moveTemplate(final TemplatePaths templatePaths,
      final ICreateTemplate createTemplateCallBack, final Session session,
      final ResourceResolver resolver, String path) {
    String name = null;
    boolean reverted = false;
    try {
      // The session and resolver are switched to save as a workflow process for the copy, and are
      // switched back before the DAM workflow on success, or in the finally block otherwise.
      sessionUtils.updateSessionToSaveAsWorkflowProcess(session);
      sessionUtils.updateResolverSessionToSaveAsWorkflowProcess(resolver);
      Node template = session.getNode(path);
      final boolean isPackaged = templatePaths.isPackagedTemplate();
      // Packaged templates keep title and description as jcr:title and jcr:description on the node
      // itself; other templates keep templateTitle and templateDescription under jcr:content.
      String title = getTemplateProp(session, path, (isPackaged ? "jcr:title" : "templateTitle"), isPackaged);
      title = StringUtils.isEmpty(title) ? "Default" : title;
      final String description = getTemplateProp(session, path, (isPackaged ? "jcr:description"
          : "templateDescription"), isPackaged);
      // A node named "ditaval" has no extension to change, so it becomes "ditaval.ditaval"; every
      // other name takes the configured template extension.
      name = template.getName().equals("ditaval") ? "ditaval.ditaval" : NodeUrlUtil.changeExtension(template.getName(), templatePaths.getTemplateExtension());
      final String newTemplatePath = NodeUrlUtil.appendPath(templatePaths.getTemplateLocation(), name);
      final AssetManagerFacade assetManager = getAssetManagerAdapterInstance(resolver);
      createTemplateCallBack.create(session, title, newTemplatePath, template.getPath(),
          resolver, true, false, assetManager);
      // Make the migrated template referenceable
      final String topicPath = NodeUrlUtil.appendPath(templatePaths.getTemplateLocation(), name);
      final Node topicNode = session.getNode(topicPath);
      // The node is re-read by the same path used as newTemplatePath, so the mixin lands on the
      // node the callback created.
      topicNode.addMixin("mix:referenceable");
      /* Persist the new template before its properties are set in createTemplate */
      session.save();

      /* Migrate the thumbnail from old to new asset node */
      final Node thumbnailNode = getThumbnailNode(template);
      // Looks for thumbnail/jcr:content/renditions/original first and falls back to thumbnail.png;
      // if neither exists the whole move fails and returns null after the copy has already been
      // saved.
      final InputStream in = NodeUtils.getJcrData(thumbnailNode);
      createTemplate(topicPath, title, description, in, resolver, session);
      sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resolver);
      sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
      reverted = true;
      // The DAM update workflow runs only after the session has been reverted to its normal save
      // mode.
      reProcessAssetHandler.triggerDamUpdateWorkflow(session, newTemplatePath);
      return name;

    }
    catch(ItemExistsException ex) {
      return name;
    }
    catch (Exception ex){
      log.warn("Error: Unable to create default template", ex);
      log.debug("Unable to create default template: ", ex);
    }
    finally {
      if (!reverted) {
        try {
          sessionUtils.revertResolverSessionToSaveAsWorkflowProcess(resolver);
          sessionUtils.revertSessionToSaveAsWorkflowProcess(session);
        }
        catch (Exception e) {
          log.warn("Error: Unable to revert session save mode", e);
        }
      }
    }
    return null;
  }

    // Packaged templates read the property from nodePath itself, others from its jcr:content
    // child; a missing property yields "" rather than null.
    private String getTemplateProp(Session session, String nodePath, String prop, boolean isPackagedTemplate) throws RepositoryException {
      final String nodeJCRPath = NodeUrlUtil.appendJCRContent(nodePath);
      Node node = session.getNode(isPackagedTemplate ? nodePath : nodeJCRPath);
      return NodeUtils.getStringProperty(node, prop, "");
    }

    private Node getThumbnailNode(final Node template) throws RepositoryException {
      if (template.hasNode("thumbnail/jcr:content/renditions/original")) {
        return template.getNode("thumbnail/jcr:content/renditions/original");
      }
      return template.getNode("thumbnail.png");
    }

    private AssetManagerFacade getAssetManagerAdapterInstance(final ResourceResolver resolver) {
      // Falls back to a facade built directly from the resolver when the factory reference is
      // unbound.
      if (assetMgrFacadeFactory != null) {
        return assetMgrFacadeFactory.getAssetMgrFacade(resolver);
      }
      return new AssetManagerFacade(resolver);
    }

  protected void bindAssetMgrFacadeFactory(final AssetMgrFacadeFactory assetMgrFacadeFactory) {
    this.assetMgrFacadeFactory = assetMgrFacadeFactory;
  }

  protected void unbindAssetMgrFacadeFactory(final AssetMgrFacadeFactory assetMgrFacadeFactory) {
    // Clears the field only if the reference being unbound is the one currently held, so an unbind
    // arriving after a newer bind is ignored.
    if (this.assetMgrFacadeFactory == assetMgrFacadeFactory) {
      this.assetMgrFacadeFactory = null;
    }
  }

  protected void bindReProcessAssetHandler(final ReProcessAssetHandler reProcessAssetHandler) {
    this.reProcessAssetHandler = reProcessAssetHandler;
  }

  protected void unbindReProcessAssetHandler(final ReProcessAssetHandler reProcessAssetHandler) {
    if (this.reProcessAssetHandler == reProcessAssetHandler) {
      this.reProcessAssetHandler = null;
    }
  }

  protected void bindSessionUtils(final SessionUtils sessionUtils) {
    this.sessionUtils = sessionUtils;
  }

  protected void unbindSessionUtils(final SessionUtils sessionUtils) {
    if (this.sessionUtils == sessionUtils) {
      this.sessionUtils = null;
    }
  }
}
