/*
 * Keeps ignored post-process paths as boolean properties on the ignoredPaths node under
 * /var/dxml/postprocess, one property per path, with the path escaped into a legal JCR property
 * name. Activation uses a ClosableState session to create that node if it is absent and to mark
 * the translation output path as ignored. The add and remove methods change the node through the
 * caller's session without saving, so the caller must save. Every method needs the ignoredPaths
 * node that activation creates, since getNode fails without it.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ClosableState;
import com.day.cq.commons.jcr.JcrUtil;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = PathFilteredPostProcess.class)
@Properties(value = {@Property(name = "service.description", value = "Post process path filtering service which allows to ignore or entertain paths dynamically"),
        @Property(name = "service.vendor", value = "Adobe")})

public class PathFilteredPostProcessHandler implements PathFilteredPostProcess {

	private static final Logger logger = LoggerFactory
			.getLogger(PathFilteredPostProcessHandler.class);

    @Reference
    protected SlingRepository           repository;

    @Activate
    public void activate(final ComponentContext ctx) {
        try (
          ClosableState loggedInState = new ClosableState("fmdita-serviceuser", this.repository, null);
        ) {
            final Session session = loggedInState.getSession();
            // createPath also builds any missing ancestors, typed sling:Folder.
            if (!session.nodeExists("/var/dxml/postprocess")) {
                JcrUtil.createPath("/var/dxml/postprocess", "sling:Folder", session);
            }

            final Node postProcessMetaDataNode = session.getNode("/var/dxml/postprocess");
            if (!postProcessMetaDataNode.hasNode("ignoredPaths")) {
            	postProcessMetaDataNode.addNode("ignoredPaths", "nt:unstructured");
            }
            // The path becomes a property name, so it must be escaped; the true value only marks
            // presence and reading ignores it, so running activation again just rewrites the same
            // property.
            postProcessMetaDataNode.getNode("ignoredPaths").setProperty(Text.escapeIllegalJcrChars("/content/dam/projects/translation_output"), true);
            // Saved here because the session closes when the try block ends.
            session.save();
        } catch (RepositoryException e) {
			// Failures are only logged, so activation still completes; later calls then throw if
			// ignoredPaths was never created.
			logger.error("Error while activating path filtering service", e);
		}
    }

	@Override
	public synchronized void removeIgnoredPath(Session session, String path)
			throws RepositoryException {
		
		logger.info("removing ignored path {}", path);
		
		final Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		// Escaping must match addIgnoredPath so one path always maps to the same property name;
		// removing a path that is absent does nothing.
		path =  Text.escapeIllegalJcrChars(path);
		if (propNode.hasProperty(path)) {
			propNode.getProperty(path).remove();
		}
		
	}

	@Override
	public synchronized void addIgnoredPath(Session session, String path)
			throws RepositoryException {
		
		logger.info("adding ignored path {}", path);

		final Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		// Adding a path that is already present overwrites the same property, so no duplicate
		// entries can arise.
		propNode.setProperty(Text.escapeIllegalJcrChars(path), true);
	}

	@Override
	public Set<String> getIgnoredPaths(Session session) throws RepositoryException {
		final Node propNode = session.getNode("/var/dxml/postprocess").getNode("ignoredPaths");
		final PropertyIterator pi = propNode.getProperties();
		Set<String> ignoredPaths = new HashSet<>();
		while (pi.hasNext()) {
			// Unescaping reverses the escaping used on write, giving back the original path.
			String pathProp = Text.unescapeIllegalJcrChars(pi.nextProperty().getName());
			if (pathProp.startsWith("/")) { // Excluding jcr:primaryType and other properties
				ignoredPaths.add(pathProp);
			}
		}
		return ignoredPaths;
	}
	
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
		}
	protected void unbindRepository(SlingRepository repository) {
	// Clearing only on a matching instance keeps a newer binding when a stale one is unbound.
	if (this.repository == repository) {
	this.repository = null;
	}
	}

}
