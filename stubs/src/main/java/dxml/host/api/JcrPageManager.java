// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;

/** Creates, finds, deletes and versions pages (cq:Page nodes) for one resource resolver. */
public class JcrPageManager implements PageManager {

    private final ResourceResolver resolver;

    JcrPageManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Page getPage(String path) {
        return JcrPage.of(resolver.getResource(path));
    }

    /**
     * Creates a page under an existing parent: its jcr:content is a copy of the template's jcr:content
     * when there is one, else a new cq:PageContent; jcr:title and cq:template are set. The name comes
     * from the title when none is given; an existing name is an error.
     */
    @Override
    public Page create(String parentPath, String pageName, String template, String title, boolean autoSave)
            throws WCMException {
        try {
            Session session = resolver.adaptTo(Session.class);
            if (!session.nodeExists(parentPath)) {
                throw new WCMException("Parent path does not exist: " + parentPath);
            }
            Node parent = session.getNode(parentPath);
            String name = (pageName == null || pageName.isEmpty())
                    ? String.valueOf(title).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "-") : pageName;
            if (parent.hasNode(name)) {
                throw new WCMException("Page already exists: " + parent.getPath() + "/" + name);
            }
            Node page = parent.addNode(name, "cq:Page");
            Node content;
            if (template != null && session.nodeExists(template + "/jcr:content")) {
                content = JcrUtil.copy(session.getNode(template + "/jcr:content"), page, "jcr:content");
            } else {
                content = page.addNode("jcr:content", "cq:PageContent");
            }
            if (title != null) {
                content.setProperty("jcr:title", title);
            }
            if (template != null) {
                content.setProperty("cq:template", template);
            }
            if (autoSave) {
                session.save();
            }
            return JcrPage.of(resolver.getResource(page.getPath()));
        } catch (RepositoryException e) {
            throw new WCMException("Could not create page " + pageName + " under " + parentPath, e);
        }
    }

    /** Deletes the page and saves; shallow keeps the child pages (only jcr:content goes then). */
    @Override
    public void delete(Resource resource, boolean shallow) throws WCMException {
        delete(resource, shallow, true, false);
    }

    /** Deletes the page; archive first records a revision of it. */
    @Override
    public void delete(Resource resource, boolean shallow, boolean autoSave, boolean archive) throws WCMException {
        if (resource == null) {
            throw new WCMException("No page to delete");
        }
        try {
            Node node = resource.adaptTo(Node.class);
            Session session = node.getSession();
            if (archive) {
                Revisions.create(node, null, "Deleted");
            }
            if (shallow && hasChildPages(node)) {
                if (node.hasNode("jcr:content")) {
                    node.getNode("jcr:content").remove();
                }
            } else {
                node.remove();
            }
            if (autoSave) {
                session.save();
            }
        } catch (RepositoryException e) {
            throw new WCMException("Could not delete page " + resource.getPath(), e);
        }
    }

    @Override
    public Revision createRevision(Page page) throws WCMException {
        try {
            return Revisions.create(page.adaptTo(Node.class), null, null);
        } catch (RepositoryException e) {
            throw new WCMException("Could not create a revision of the page", e);
        }
    }

    @Override
    public Collection<Revision> getRevisions(String path, Calendar cal) throws WCMException {
        try {
            Session session = resolver.adaptTo(Session.class);
            if (!session.nodeExists(path)) {
                return new ArrayList<>();
            }
            return new ArrayList<Revision>(Revisions.list(session.getNode(path), cal));
        } catch (RepositoryException e) {
            throw new WCMException("Could not list the revisions of " + path, e);
        }
    }

    private static boolean hasChildPages(Node node) throws RepositoryException {
        NodeIterator children = node.getNodes();
        while (children.hasNext()) {
            if (children.nextNode().isNodeType("cq:Page")) {
                return true;
            }
        }
        return false;
    }
}
