/*
 * Opens a Sling service resource resolver for the given subservice name and closes it on close, so
 * it can sit in try-with-resources.
 */
package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

public class ClosableResolver implements AutoCloseable
{
	ResourceResolver resolver;

	@MustBeClosed
	public ClosableResolver(ResourceResolverFactory factory, String userName) throws LoginException
	{
		// The anonymous HashMap subclass is serializable, hence the suppression; the map holds the
		// single subservice entry.
		@SuppressWarnings ("serial")
		Map<String, Object> authenticationInfo = Collections.unmodifiableMap(new HashMap<String, Object>() {
			{
				put("sling.service.subservice", userName);
			}
		});
		resolver = factory.getServiceResourceResolver(authenticationInfo);

	}

	public ResourceResolver getResolver()
	{
		return resolver;
	}	

	@Override
	public void close()
	{
		if (resolver != null)
			resolver.close();
	}
}
