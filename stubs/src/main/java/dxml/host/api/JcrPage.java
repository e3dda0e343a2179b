// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

import com.day.cq.wcm.api.Page;

/** A page: a cq:Page node with its jcr:content (cq:PageContent). */
public class JcrPage implements Page {

    private final Resource resource;

    JcrPage(Resource resource) {
        this.resource = resource;
    }

    /** The page of a resource, or null when it is not a cq:Page node. */
    static JcrPage of(Resource resource) {
        Node node = resource == null ? null : resource.adaptTo(Node.class);
        try {
            return (node != null && node.isNodeType("cq:Page")) ? new JcrPage(resource) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /**
     * This is the only method given here. A real Page also gives its path, title, properties and
     * content resource.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <AdapterType> AdapterType adaptTo(Class<AdapterType> type) {
        if (type == Resource.class) {
            return (AdapterType) resource;
        } else if (type.isInstance(this)) {
            return (AdapterType) this;
        }
        return resource.adaptTo(type);
    }
}
