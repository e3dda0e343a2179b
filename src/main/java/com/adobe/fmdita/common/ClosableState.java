package com.adobe.fmdita.common;

import com.google.errorprone.annotations.MustBeClosed;

import javax.jcr.RepositoryException;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * A State over a service session, logged out on close, for use with try-with-resources.
 */
public class ClosableState extends State implements AutoCloseable {

	/**
	 * user is the service subservice name; a null workspace means the default workspace.
	 */
	@MustBeClosed
	public ClosableState(String user, SlingRepository repository, String workspace) throws RepositoryException {
		// The session is opened here, so this object must be closed to log it out.
		super(repository.loginService(user, workspace));
	}

	@Override
	public void close() {
		// Closing twice, or after the session has ended, does nothing.
		if (session != null && session.isLive()) {
			session.logout();
		}
	}
}
