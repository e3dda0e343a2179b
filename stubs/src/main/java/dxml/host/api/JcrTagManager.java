// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

/** Resolves, lists and creates tags (cq:Tag nodes under /content/cq:tags) for one resource resolver. */
public class JcrTagManager implements TagManager {

    private final ResourceResolver resolver;

    JcrTagManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    /** A tag by ID ("ns:a/b", "ns:", or "a" in the default namespace) or by absolute path; null if none. */
    @Override
    public Tag resolve(String tagID) {
        if (tagID == null || tagID.isEmpty()) {
            return null;
        }
        return JcrTag.of(resolver.getResource(toPath(tagID)));
    }

    /** The node path of a tag ID ("ns:a/b", "ns:", "a" in the default namespace, or an absolute path). */
    private static String toPath(String tagID) {
        if (tagID.startsWith("/")) {
            return tagID;
        }
        int colon = tagID.indexOf(':');
        String namespace = colon < 0 ? "default" : tagID.substring(0, colon);
        String local = colon < 0 ? tagID : tagID.substring(colon + 1);
        return JcrTag.TAG_ROOT + "/" + namespace + (local.isEmpty() ? "" : "/" + local);
    }

    /** The namespaces: the cq:Tag nodes right under /content/cq:tags. */
    @Override
    public Tag[] getNamespaces() {
        List<Tag> namespaces = new ArrayList<>();
        Resource root = resolver.getResource(JcrTag.TAG_ROOT);
        if (root != null) {
            for (Resource child : root.getChildren()) {
                Tag tag = JcrTag.of(child);
                if (tag != null) {
                    namespaces.add(tag);
                }
            }
        }
        return namespaces.toArray(new Tag[0]);
    }

    /**
     * The tag with this ID, created when missing together with its namespace and parents
     * (/content and /content/cq:tags as sling:Folder); title and description set on a new tag.
     */
    @Override
    public Tag createTag(String tagID, String title, String description, boolean autoSave) {
        Tag existing = resolve(tagID);
        if (existing != null) {
            return existing;
        }
        // A malformed ID is not rejected; it just becomes a node path, where the real createTag
        // throws InvalidTagFormatException.
        String path = toPath(tagID);
        try {
            Session session = resolver.adaptTo(Session.class);
            JcrUtil.createPath(JcrTag.TAG_ROOT, "sling:Folder", session);
            Node tag = JcrUtil.createPath(path, "cq:Tag", session);
            if (title != null) {
                tag.setProperty("jcr:title", title);
            }
            if (description != null) {
                tag.setProperty("jcr:description", description);
            }
            if (autoSave) {
                session.save();
            }
            return JcrTag.of(resolver.getResource(path));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Could not create tag " + tagID, e);
        }
    }

    /** The tags named by the resource's cq:tags property that resolve. */
    @Override
    public Tag[] getTags(Resource resource) {
        List<Tag> tags = new ArrayList<>();
        if (resource != null) {
            for (String id : resource.getValueMap().get("cq:tags", new String[0])) {
                Tag tag = resolve(id);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags.toArray(new Tag[0]);
    }
}
