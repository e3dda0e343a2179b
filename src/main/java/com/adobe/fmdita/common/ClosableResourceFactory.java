/*
 * Hands out closable wrappers: a service resolver by subservice name, and a state for a user and
 * workspace.
 */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.LoginException;

public interface ClosableResourceFactory
{
	ClosableResolver getResolver (String userName) throws LoginException;
	ClosableState getState(String user, String workspace) throws RepositoryException;
}
