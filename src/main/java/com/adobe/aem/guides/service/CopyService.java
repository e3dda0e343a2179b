/*
 * Creates a sling:Folder at the target path, gives it a jcr:content child whose title is the last
 * path segment, and saves it. It then copies every direct child of the source node except
 * jcr:content into the new folder through workspace copies. It first checks that the source exists
 * and the target does not, and throws if either check fails.
 */
package com.adobe.aem.guides.service;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CopyService.class)
@Properties({@Property(name = Constants.SERVICE_DESCRIPTION, value = "Copy files"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")})

/**
 * <p>A service which utilizes the correct JCR API calls to perform
 * copy actions and create folders</p>
 */

public class CopyService {

    private static final Logger log = LoggerFactory.getLogger(CopyService.class);


    public void copy(Session session, String sourcePath, String targetPath) throws RepositoryException {

        if (!session.nodeExists(sourcePath)) {
            log.info("Source node does not exist at {}", sourcePath);
            throw new PathNotFoundException("Invalid source path for copy request");
        }

        if (session.nodeExists(targetPath)) {
            log.info("Target node already exists at {}", targetPath);
            throw new ItemExistsException("Target folder already exists");
        }

        Node parent = session.getRootNode();
        // Dropping the leading slash turns the absolute target into a path relative to the root,
        // so "/content/a/b" becomes "content/a/b"; under JCR addNode, the intermediate nodes
        // "content/a" must already exist.
        String relativePath = targetPath.substring(1);
        Node node = parent.addNode(relativePath, "sling:Folder");
        Node jcrContent = node.addNode("jcr:content", "nt:unstructured");
        String[] parts = targetPath.split("/");
        // For "/content/a/b" the split gives ["", "content", "a", "b"], so the title is "b".
        String nodeTitle  = parts[parts.length - 1];
        jcrContent.setProperty("title", nodeTitle);


        // Workspace.copy acts on persisted workspace state, not on unsaved session changes, so the
        // new folder has to be saved before children are copied into it.
        session.save();

        Node sourceNode = session.getNode(sourcePath);
        if (sourceNode.hasNodes()) {
            NodeIterator nodeItr = sourceNode.getNodes();

            while (nodeItr.hasNext()) {
                Node childNode = nodeItr.nextNode();
                String childName = childNode.getName();
                // The target already has the jcr:content node created above, so the source's
                // jcr:content is left out rather than copied next to it.
                if (!childName.equals("jcr:content")) {
                    workspaceCopy(childNode.getPath(), targetPath + "/" + childName, session);
                }
            }
        }
    }

    // Workspace.copy writes straight to the workspace, so these copies need no later
    // session.save().
    void workspaceCopy(String source, String target, Session session) throws RepositoryException {
        session.getWorkspace().copy(source, target);
    }

}
