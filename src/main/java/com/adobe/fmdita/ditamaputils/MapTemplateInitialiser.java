package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.common.DependencyParser;
import com.adobe.fmdita.common.PathUtils;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a new DITA map from a map template together with the files the template references
 * inside its own folder, so that the new map's relative references resolve beside it.
 */
@Component
@Service(MapTemplateInitialiser.class)
public class MapTemplateInitialiser {

  protected final static Logger LOG = LoggerFactory.getLogger(MapTemplateInitialiser.class);

  /**
   * Copies every file reachable from the template through references that stays inside the
   * template's folder to the same relative path under parentPath (an existing file there is kept),
   * then creates the map parentPath/name from the template with the given title.
   *
   * @return the path of the new map
   */
  public String createMapWithDependencies(String name, String title, String parentPath, String templatePath,
      ResourceResolver resourceResolver) throws Exception {
    Session session = resourceResolver.adaptTo(Session.class);
    String templateFolder = PathUtils.getNodeParentPath(templatePath);
    // The trailing slash keeps a sibling folder that shares the name prefix, such as "/t" against
    // "/tx", outside.
    String templateFolderPrefix = templateFolder + "/";

    DependencyParser parser = new DependencyParser(session.getNode(templatePath));
    // The filter keeps only paths under the template folder, so dependencies outside it are not
    // followed.
    List<Node> dependencies = parser.bfsTraversal(session, null, (s, path) -> path.startsWith(templateFolderPrefix));
    for (Node dependency : dependencies) {
      String sourcePath = dependency.getPath();
      // The template itself is turned into the new map by createMapWithoutDependencies, not copied
      // here.
      if (sourcePath.equals(templatePath) || !sourcePath.startsWith(templateFolderPrefix)) {
        continue;
      }
      // Example: templateFolder "/content/t", source "/content/t/topics/a.dita" and parentPath
      // "/content/new" give "/content/new/topics/a.dita".
      String targetPath = parentPath + sourcePath.substring(templateFolder.length());
      // An existing file is kept. Workspace.copy would throw if the target existed.
      if (session.nodeExists(targetPath)) {
        continue;
      }
      JcrUtil.createPath(PathUtils.getNodeParentPath(targetPath), "sling:OrderedFolder", session);
      // Workspace.copy works on persisted state, so the new parent folders must be saved before
      // copying into them.
      session.save();
      // This copy is written straight to the workspace and needs no session.save.
      session.getWorkspace().copy(sourcePath, targetPath);
      LOG.debug("Copied map template dependency {} to {}", sourcePath, targetPath);
    }

    return MapUtilities.createMapWithoutDependencies(name, title, parentPath, templatePath, session,
        resourceResolver, false);
  }
}
