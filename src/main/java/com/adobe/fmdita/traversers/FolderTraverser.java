/*
 * Walks the given repository folders breadth-first and hands each DITA asset (extension ditamap,
 * dita or xml) to the visitor, queuing subfolders as they are found. The constructor first drops
 * any path nested inside another listed path, so no subtree is walked twice. A RepositoryException
 * on one child skips that child, and one on a folder skips that folder.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderTraverser implements Traverser {

  protected List<String> folderPaths;
  protected Session session;
  private static final Logger LOGGER = LoggerFactory
      .getLogger(FolderTraverser.class);
  
  public FolderTraverser(List<String> folderPaths, Session session){
    this.folderPaths = folderPaths;
    this.session = session;
    
    // Example: ["/a", "/a/b", "/ab", "/a"] becomes ["/a", "/ab"]; "/a/b" starts with "/a/", but
    // "/ab" does not.
    List<String> uniquePaths = new ArrayList<String>();
    
    // Keep only paths that are not nested inside another listed folder
    folderPaths.forEach(t -> {
      Boolean unique = true;
      for (String p : folderPaths){
        // The trailing slash stops "/a" from matching "/ab". Paths are compared by value, and an
        // equal duplicate is kept only once.
        if(t.startsWith(p.endsWith("/") ? p : p + "/") && !t.equals(p)){
          unique = false;
        }
      }
      if(unique && !uniquePaths.contains(t)){
        uniquePaths.add(t);
      }
    }
    );
    
    this.folderPaths = uniquePaths;
  }
  
  @Override
  public void traverse(Visitor v) throws Exception {
    // A FIFO queue: subfolders go to the back, so folders are read level by level.
    LinkedList<String> folders = new LinkedList<String>();
    folders.addAll(this.folderPaths);
    while (!folders.isEmpty()) {
      try {
        Node node = this.session.getNode(folders.poll());
        NodeIterator children = node.getNodes();
        while (children.hasNext()) {
          Node child = children.nextNode();
          try {
            if (child.isNodeType("dam:Asset")
                && isDitaFile(child.getName())) {
              v.visit(child.getPath(), this.session);
            } else if (child.isNodeType("sling:Folder")
                || child.isNodeType("{http://www.jcp.org/jcr/nt/1.0}folder")) {
              folders.addLast(child.getPath());
            }
          } catch (RepositoryException e) {
          }
        }
      } catch (RepositoryException e) {
      }
    }

  }

  private boolean isDitaFile(String filePath) {
    // The extension is lowercased, so "Topic.DITA" matches, and a name with no extension yields ""
    // and is not a DITA file.
    String ext = FilenameUtils.getExtension(filePath).toLowerCase();
    return ext.equals("ditamap") || ext.equals("dita")
        || ext.equals("xml");
  }
}
