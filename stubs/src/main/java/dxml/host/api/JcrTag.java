// Part of the stand-in for the host's APIs (not the project's code): a working implementation over JCR.
package dxml.host.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

import com.day.cq.tagging.Tag;

/**
 * A tag: a cq:Tag node under /content/cq:tags. Its ID is "namespace:path/below/namespace"
 * (a namespace itself is "namespace:"); titles are jcr:title and jcr:title.{locale}.
 */
public class JcrTag implements Tag {

    /**
     * Tags are looked up only under this root; the real tag manager also finds tags under the
     * legacy /etc/tags.
     */
    static final String TAG_ROOT = "/content/cq:tags";

    private final Resource resource;

    JcrTag(Resource resource) {
        this.resource = resource;
    }

    /** The tag of a resource, or null when it is not a cq:Tag node. */
    static JcrTag of(Resource resource) {
        Node node = resource == null ? null : resource.adaptTo(Node.class);
        try {
            return (node != null && node.isNodeType("cq:Tag")) ? new JcrTag(resource) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    @Override
    public String getTagID() {
        String path = resource.getPath();
        if (!path.startsWith(TAG_ROOT + "/")) {
            return path;
        }
        String relative = path.substring(TAG_ROOT.length() + 1);
        int slash = relative.indexOf('/');
        return slash < 0 ? relative + ":" : relative.substring(0, slash) + ":" + relative.substring(slash + 1);
    }

    @Override
    public String getPath() {
        return resource.getPath();
    }

    @Override
    public String getTitlePath() {
        return titlePath(null);
    }

    @Override
    public String getTitlePath(Locale locale) {
        return titlePath(locale);
    }

    /** The title for the locale (jcr:title.en_us, then jcr:title.en), else jcr:title, else the node name. */
    @Override
    public String getLocalizedTitle(Locale locale) {
        ValueMap vm = resource.getValueMap();
        if (locale != null) {
            String full = vm.get("jcr:title." + locale.toString().toLowerCase(Locale.ROOT), String.class);
            if (full != null) {
                return full;
            }
            String language = vm.get("jcr:title." + locale.getLanguage(), String.class);
            if (language != null) {
                return language;
            }
        }
        return vm.get("jcr:title", resource.getName());
    }

    @Override
    public Iterator<Tag> listChildren() {
        List<Tag> children = new ArrayList<>();
        for (Resource child : resource.getChildren()) {
            JcrTag tag = of(child);
            if (tag != null) {
                children.add(tag);
            }
        }
        return children.iterator();
    }

    /** "Namespace title : Parent title / Child title" from the namespace down to this tag. */
    private String titlePath(Locale locale) {
        List<String> titles = new ArrayList<>();
        Resource current = resource;
        while (current != null && current.getPath().startsWith(TAG_ROOT + "/")) {
            titles.add(0, new JcrTag(current).getLocalizedTitle(locale));
            current = current.getParent();
        }
        if (titles.isEmpty()) {
            return getLocalizedTitle(locale);
        }
        String namespace = titles.remove(0);
        return titles.isEmpty() ? namespace : namespace + " : " + String.join(" / ", titles);
    }
}
