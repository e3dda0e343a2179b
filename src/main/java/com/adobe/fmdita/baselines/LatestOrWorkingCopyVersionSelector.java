/*
 * Resolves a path's version through VersionAndLabelUtils.getLatestVersion with its flag set to
 * true, using a session from a service-user resolver that is opened for each select call. The next
 * selector in the chain is never consulted here, so whatever getLatestVersion returns is the final
 * answer.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.VersionAndLabelUtils;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Selects the latest version or the working copy of a path using a service
 * user session
 * 
 */
public class LatestOrWorkingCopyVersionSelector extends DefaultVersionSelector {

	private ResourceResolverFactory resourceResolverFactory;
	private VersionAndLabelUtils versionAndLabelUtils;

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	public LatestOrWorkingCopyVersionSelector(
			ResourceResolverFactory resourceResolverFactory,
			VersionAndLabelUtils versionAndLabelUtils) {
		super();
		this.resourceResolverFactory = resourceResolverFactory;
		this.versionAndLabelUtils = versionAndLabelUtils;

	}

	@Override
	public BaselineRef select(String path) throws Exception {

		// The resolver is closed when the block exits, also after the return. A
		// RepositoryException is logged and yields null, and any other exception reaches the
		// caller.
		try (ClosableResolver loggedInResolver = new ClosableResolver(
				resourceResolverFactory,
				"fmdita-serviceuser");) {
			ResourceResolver resolver = loggedInResolver.getResolver();
			Session session = resolver.adaptTo(Session.class);
			return selectBaselineRefForPath(session, path);
		} catch (RepositoryException e) {
			log.warn("{} failed to select ref: {}", e.getMessage());
			log.debug("{} failed to select ref: {}", e);
		}

		log.warn("failed to select ref");
		return null;

	}

	/**
	 * Callers that already hold a session can call this directly and skip the extra resolver
	 * login.
	 */
	public BaselineRef selectBaselineRefForPath(Session session, String path)
			throws Exception {

		return versionAndLabelUtils.getLatestVersion(session, path, true);
	}
}
