package com.adobe.fmdita.common;

import javax.jcr.Session;

/**
 * Holds the JCR session that a unit of work runs with.
 */
public class State {

	protected Session session;

	/**
	 * Nothing here logs the session out; ClosableState adds that.
	 */
	public State(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}
}
