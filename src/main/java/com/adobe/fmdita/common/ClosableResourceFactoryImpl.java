/*
 * OSGi component serving ClosableResourceFactory, building resolver and state wrappers from the
 * injected ResourceResolverFactory and SlingRepository; callers own and must close each wrapper
 * returned.
 */
package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;

@Component
@Service
public class ClosableResourceFactoryImpl implements ClosableResourceFactory
{
	@Reference
	private ResourceResolverFactory resourceResolverFactory;

	@Reference
	private SlingRepository slingRepository;

	@Override
	@MustBeClosed
	public ClosableResolver getResolver(String userName) throws LoginException
	{
		// Each call opens a new service resolver; a login failure propagates as LoginException.
		return new ClosableResolver(resourceResolverFactory, userName);
	}
	
	@Override
	@MustBeClosed
	public ClosableState getState(String user, String workspace) throws RepositoryException
	{
		return new ClosableState(user, slingRepository, workspace);
	}
	
	protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory)
	{
		this.resourceResolverFactory = resourceResolverFactory;
	}

	// Called by OSGI container on component destruction
	protected void unbindResourceResolverFactory(ResourceResolverFactory factory)
	{
		// Clears the field only when the outgoing instance is the one held, so a late unbind of a
		// replaced reference does not wipe a newer bind.
		if (this.resourceResolverFactory == factory)
			this.resourceResolverFactory = null;
	}
	
	protected void bindSlingRepository(org.apache.sling.jcr.api.SlingRepository slingRepository) {
		this.slingRepository = slingRepository;
	}

	// Called by OSGI container on component destruction
	protected void unbindSlingRepository(
			org.apache.sling.jcr.api.SlingRepository repository) {
		// Same identity check as for the resolver factory.
		if (this.slingRepository == repository) {
			this.slingRepository = null;
		}
	}
}
